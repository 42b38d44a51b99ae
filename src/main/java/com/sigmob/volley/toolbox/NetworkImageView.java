package com.sigmob.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

/**
 * Image view that loads its bitmap from a URL through an ImageLoader, deferring the request until
 * its size is known and cancelling stale requests when the URL changes or the view detaches.
 */
public class NetworkImageView extends ImageView {
    
    private String mUrl;

    /**
     * Resource ID of the image to be used as a placeholder until the network image is loaded.
     */
    int defaultImageResId;

    /**
     * Resource ID of the image to be used if the network response fails.
     */
    int errorImageResId;

    /**
     * Local copy of the ImageLoader.
     */
    private ImageLoader imageLoader;

    /**
     * Current ImageContainer. (either in-flight or finished)
     */
    private ImageContainer imageContainer;

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置默认图片
     */
    private void setDefaultImage() {
        // A resource ID of 0 means no placeholder was set, so the view is cleared instead.
        if (defaultImageResId != 0) {
            setImageResource(defaultImageResId);
        } else {
            setImageBitmap(null);
        }
    }

    /**
     * Sets URL of the image that should be loaded into this view and starts loading it if needed.
     *
     * NOTE: If applicable, {@link #setDefaultImageResId(int)} and {@link #setErrorImageResId(int)} should be called
     * prior to calling this function.
     *
     * @param url The URL that should be loaded into this ImageView.
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        // Must run on the main thread, since it touches view state and the request container
        // without locking.
        ThreadUtils.assertMainThread();
        mUrl = url;
        this.imageLoader = imageLoader;
        // The URL has potentially changed. See if we need to load it.
        loadImageIfNeeded(false);
    }

    /**
     * Called from setImageUrl and from every layout pass; isInLayoutPass is passed to the listener
     * so it can tell a result delivered during layout apart from a later one.
     */
    void loadImageIfNeeded(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();
        ScaleType scaleType = getScaleType();

        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == LayoutParams.WRAP_CONTENT;
        }

        // if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
        // view, hold off on loading the image.
        boolean isFullyWrapContent = wrapWidth && wrapHeight;
        // A 0x0 view that is not wrap-content on both axes has not been measured yet; onLayout
        // calls back here once it has been.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        // if the URL to be loaded in this view is empty, cancel any old requests and clear the
        // currently loaded image.
        if (TextUtils.isEmpty(mUrl)) {
            if (imageContainer != null) {
                imageContainer.cancelRequest();
                imageContainer = null;
            }
            // An empty or null URL cancels any pending request and shows the placeholder, or
            // nothing if none is set.
            setDefaultImage();
            return;
        }

        // if there was an old request in this view, check if it needs to be canceled.
        if (imageContainer != null && imageContainer.getRequestUrl() != null) {
            // The same URL already requested or loaded means nothing to do, which keeps repeated
            // layout passes from re-requesting.
            if (imageContainer.getRequestUrl().equals(mUrl)) {
                // if the request is from the same URL, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                imageContainer.cancelRequest();
                // The placeholder replaces the old image so the previous URL's bitmap is not shown
                // while the new one loads.
                setDefaultImage();
            }
        }

        // The pre-existing content of this view didn't match the current URL. Load the new image
        // from the network.
        int maxWidth = wrapWidth ? 0 : width;
        // A wrap-content axis passes 0 as its maximum, so that axis is not bounded by the view's
        // current size; for example a 200x0 view with wrap-content height asks for maxWidth 200,
        // maxHeight 0.
        int maxHeight = wrapHeight ? 0 : height;
        // imageLoader is not null-checked; setImageUrl must have supplied one before a non-empty
        // URL reaches this point.
        imageContainer = imageLoader.get(mUrl, new ImageListener(this, isInLayoutPass), maxWidth, maxHeight, scaleType);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (imageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            imageContainer.cancelRequest();
            // The bitmap is cleared along with the cancelled request; setting imageContainer to
            // null lets the next layout or setImageUrl start a fresh load.
            setImageBitmap(null);
            // also clear out the container so we can reload the image if necessary.
            imageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super.onLayout so getWidth and getHeight return the new bounds.
        loadImageIfNeeded(true);
    }

    /**
     * Sets the default image resource ID to be used for this view until the attempt to load it completes.
     */
    public void setDefaultImageResId(int defaultImage) {
        defaultImageResId = defaultImage;
    }

    /**
     * Sets the error image resource ID to be used for this view in the event that the image requested fails to load.
     */
    public void setErrorImageResId(int errorImage) {
        errorImageResId = errorImage;
    }
}
