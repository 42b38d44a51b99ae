/*
 * A single shared instance, returned by with(); each load starts a new thread that downloads and
 * decodes the image, then posts the bitmap to the view's thread.
 */
package cn.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads an image from its URL off the main thread into an ImageView. */
public class BitmapUtil {
    private static final BitmapUtil INSTANCE = new BitmapUtil();

    public static BitmapUtil with() {
        return INSTANCE;
    }

    public void load(final ImageView imageView, final String url) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, and that null is then
                    // set on the view, which clears it.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    conn.disconnect();
                    // post queues the update on the view's UI thread, because views must not be
                    // changed from the worker thread.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // Network and decode errors are only printed, and the view keeps its old
                    // image.
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
