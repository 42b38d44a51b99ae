/*
 * A Dialog with no title that wraps the given content view.
 */
package cn.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/** A dialog showing the given view. */
public class DialogWeight extends Dialog {
    public DialogWeight(Context context, View view) {
        super(context);
        // requestWindowFeature must come before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
    }
}
