package mobi.oneway.sdk.common.webview;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that runs the SDK's web app; it tells its listener when it shows in a window and
 * when it goes.
 */
public class OWebView extends WebView {
    private ViewListener viewListener;

    public OWebView(Context context) {
        super(context);
    }

    public void setViewListener(ViewListener listener) {
        viewListener = listener;
        // A view already in a window is reported at once, so a listener set late still hears
        // onViewShown.
        if (listener != null && isAttachedToWindow()) {
            listener.onViewShown();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach and detach is reported, so moving the view from one parent to another gives
        // onViewGone, then onViewShown.
        if (viewListener != null) {
            viewListener.onViewShown();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (viewListener != null) {
            viewListener.onViewGone();
        }
    }

    public interface ViewListener {
        void onViewShown();

        void onViewGone();
    }
}
