package mobi.oneway.sdk.common.util;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * Takes the view out of its parent, if it has one.
     */
    public static void remove(View view) {
        // A null view, or one without a ViewGroup parent, is left alone, so a second call does
        // nothing.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static boolean isAttached(View view) {
        return view != null && view.isAttachedToWindow();
    }
}
