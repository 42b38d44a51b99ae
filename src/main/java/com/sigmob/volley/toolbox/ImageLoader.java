/*
 * Loads images on a two-thread pool and hands each result to its listener on the main thread. A
 * worker downloads the bytes over HTTP, decodes them and shrinks the bitmap to the requested
 * bounds, then posts the outcome to the main looper. The ImageContainer that get returns is the
 * caller's only handle on the pending work, and its cancel flag is read on the main thread just
 * before delivery. Any exception, a non-200 status or bytes that cannot be decoded all end as a
 * null bitmap and so reach the listener as an error response.
 */
package com.sigmob.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView.ScaleType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches and decodes images off the main thread and hands them to their listener on the main
 * thread, unless the request was cancelled first.
 */
public class ImageLoader {

    /**
     * At most two fetches run at once; further requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Results are posted through the main looper because the listener sets images on views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts loading the image at requestUrl, scaled down to fit maxWidth x maxHeight (0 leaves
     * that axis unbounded; CENTER_CROP fills the bounds instead of fitting them).
     */
    public ImageContainer get(final String requestUrl, final ImageListener listener,
                              final int maxWidth, final int maxHeight, final ScaleType scaleType) {
        final ImageContainer container = new ImageContainer(requestUrl);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // fetch returns null on a non-200 response and scale passes null through, so
                    // both end as an error response, just as a thrown exception does.
                    bitmap = scale(fetch(requestUrl), maxWidth, maxHeight, scaleType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied into a final local so that the posted runnable can capture it.
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread at delivery, so a cancel made before this
                        // message runs drops the result even when the download has already
                        // finished.
                        if (container.isCancelled()) {
                            return;
                        }
                        if (result != null) {
                            listener.onResponse(result);
                        } else {
                            listener.onErrorResponse();
                        }
                    }
                });
            }
        });
        return container;
    }

    private static Bitmap fetch(String requestUrl) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
        // Both connecting and each read are limited to 10 seconds; a timeout throws, which get
        // turns into an error response.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is read into memory first, because decodeByteArray needs the complete
            // data in one array.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            byte[] data = out.toByteArray();
            // decodeByteArray returns null for data it cannot decode, which also leads to an error
            // response.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            conn.disconnect();
        }
    }

    private static Bitmap scale(Bitmap bitmap, int maxWidth, int maxHeight, ScaleType scaleType) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A bound of 0 or less gives an unbounded ratio, so only the other axis limits the size.
        double widthRatio = maxWidth > 0 ? (double) maxWidth / width : Double.MAX_VALUE;
        double heightRatio = maxHeight > 0 ? (double) maxHeight / height : Double.MAX_VALUE;
        // Fitting uses the smaller ratio so that both sides stay within the bounds; CENTER_CROP
        // with both bounds set uses the larger ratio so that the image covers them. For example,
        // 400x200 into 100x100 gives ratios 0.25 and 0.5: fitting yields 100x50, cropping yields
        // 200x100.
        double ratio = scaleType == ScaleType.CENTER_CROP && maxWidth > 0 && maxHeight > 0
                ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio);
        // Images are never enlarged: a ratio of 1 or more returns the original bitmap, and so does
        // a request with both bounds at 0.
        if (ratio >= 1) {
            return bitmap;
        }
        // Each side is truncated and held to at least 1 pixel, since createScaledBitmap rejects a
        // zero width or height.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (width * ratio)),
                Math.max(1, (int) (height * ratio)), true);
    }
}
