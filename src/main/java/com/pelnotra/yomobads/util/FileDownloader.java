/*
 * Downloads files over HTTP into a target file, optionally from a byte offset, and loads images as
 * bitmaps. download enqueues one OkHttp call per task and keeps the call and listener in maps
 * keyed by URL. The response body is written into the task's file from its start position, and the
 * downloaded size is updated after every chunk. When a speed limit is set, a throttled call is
 * cancelled and a message to the main-thread handler runs download again for the same task with
 * the stored listener. getInstance creates the shared instance without locks using compareAndSet.
 */
package com.pelnotra.yomobads.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.pelnotra.yomobads.PelnotraAds;
import com.pelnotra.yomobads.ad.DownloadTask;
import com.pelnotra.yomobads.net.BitmapCallback;
import com.pelnotra.yomobads.net.LogInterceptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {

    private final OkHttpClient client;

    /**
     * If another thread sets the instance first, compareAndSet fails, the spare object is dropped
     * and the next loop pass returns the winner. Every caller therefore gets the same object.
     */
    private static final AtomicReference<FileDownloader> instance = new AtomicReference<>();

    /**
     * Latest enqueued call for each URL. A new download of the same URL overwrites the entry.
     */
    private HashMap<String, Call> calls;

    /**
     * Listener for each URL. The handler reads it when a throttled download restarts, and it is
     * removed once the download completes.
     */
    private HashMap<String, DownloadListener> listeners;

    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // what == 1 marks a restart. The message carries only the task, so the listener is
            // looked up by the task's URL.
            if (msg.what == 1) {
                DownloadTask task = (DownloadTask) msg.obj;
                download(task, listeners.get(task.getUrl()));
            }
            super.handleMessage(msg);
        }
    };

    public interface DownloadListener {
        void onComplete();

        void onError();
    }

    public static FileDownloader getInstance() {
        while (true) {
            FileDownloader orig = FileDownloader.instance.get();
            if (orig != null) {
                return orig;
            }
            FileDownloader downloader = new FileDownloader();
            if (FileDownloader.instance.compareAndSet(null, downloader)) {
                return downloader;
            }
        }
    }

    private FileDownloader() {
        // Three-minute connect, read and write timeouts let large files download over slow links
        // without timing out.
        client = new OkHttpClient().newBuilder()
                .addInterceptor(new LogInterceptor("TGSDK", false))
                .connectTimeout(3, TimeUnit.MINUTES)
                .readTimeout(3, TimeUnit.MINUTES)
                .writeTimeout(3, TimeUnit.MINUTES)
                .build();
        calls = new HashMap<>(1);
        listeners = new HashMap<>();
    }

    @NonNull
    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public void download(final DownloadTask task, final DownloadListener listener) {
        // A URL that does not start with "http" (https passes) fails at once through onError, and
        // no request is made.
        if (TextUtils.isEmpty(task.getUrl()) || !task.getUrl().startsWith("http")) {
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        // Clears the flag so this new call can be throttled again and so its errors reach the
        // listener.
        task.setRestarted(false);
        listeners.put(task.getUrl(), listener);
        Request.Builder builder = new Request.Builder();
        // The Range header is sent only for a nonzero start. With start 1000 and end 4999 it is
        // "bytes=1000-4999".
        if (task.getStartPosition() != 0) {
            builder.addHeader("Range", "bytes=" + task.getStartPosition() + "-" + task.getEndPosition());
        }

        Request request = builder.url(task.getUrl())
                .build();
        final Call call = client.newCall(request);
        calls.put(task.getUrl(), call);
        call.enqueue(new Callback() {
            private long downloadedBytes;
            private long startTime;

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream inputStream = null;
                RandomAccessFile raf = null;
                byte[] bytes = new byte[2048];
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("Status is " + response.code());
                    }
                    int read;
                    inputStream = response.body().byteStream();
                    // Counting from the start position makes the downloaded size an absolute file
                    // offset rather than a count of bytes in this response.
                    long total = task.getStartPosition();
                    File file = new File(task.getFilePath());
                    // Mode "rwd" writes content to the device synchronously. The seek places
                    // resumed bytes after those already written.
                    raf = new RandomAccessFile(file, "rwd");
                    raf.seek(task.getStartPosition());
                    startTime = System.currentTimeMillis();
                    downloadedBytes = 0;
                    while ((read = inputStream.read(bytes)) != -1) {
                        total += read;
                        raf.write(bytes, 0, read);
                        task.setDownloadedSize(total);

                        speed(read);

                    }

                    // Completion is delivered on the main thread after 10 ms. It removes the
                    // listener and any pending restart message for this task before calling
                    // onComplete.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listeners.remove(task.getUrl());
                            handler.removeMessages(1, task);
                            if (listener != null) {
                                listener.onComplete();
                            }
                        }
                    }, 10);

                } catch (Exception e) {
                    // A throttle cancel makes the read throw. The restarted flag suppresses
                    // onError in that case, so the listener only hears the outcome of the retried
                    // call.
                    if (!task.isRestarted() && listener != null) {
                        listener.onError();
                    }
                } finally {
                    try {
                        response.body().close();
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException ignored) {

                    }
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (IOException ignored) {

                        }
                    }
                }
            }

            // Throttles the download: once more than the limit (in KB) arrives within the first second,
            // the call is cancelled and restarted after the rest of that second
            private void speed(int read) {
                // -1 turns throttling off. Otherwise the limit is in kilobytes: 100 means a
                // threshold of 102,400 bytes.
                int speedLimit = PelnotraAds.getInstance().downloadSpeedLimit;
                if (speedLimit == -1) {
                    return;
                }

                downloadedBytes += read;
                long currentTime = System.currentTimeMillis();
                long downloadTime = currentTime - startTime;

                // Only a burst within the first second restarts the call. With a 100 KB limit,
                // crossing the threshold at 400 ms cancels and reschedules 600 ms later, while
                // crossing it after 1000 ms changes nothing. The counter and start time reset in
                // each onResponse, so a restarted call gets a fresh window.
                if (downloadedBytes > speedLimit * 1024 && !task.isRestarted()) {
                    Log.d("sudu", "download() called with: bytes = [" + downloadedBytes + "], time = [" + downloadTime + "]");
                    if (downloadTime < 1000) {
                        call.cancel();
                        task.setRestarted(true);
                        Message message = new Message();
                        message.what = 1;
                        message.obj = task;
                        handler.sendMessageDelayed(message, 1000 - downloadTime);
                    }
                }
            }
        });
    }

    /**
     * Callbacks run on OkHttp's background thread, not the main thread. An exception during
     * decoding is only printed, and the callback is not called.
     */
    public void loadBitmap(String url, final BitmapCallback callback) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        InputStream is = null;
                        try {
                            is = response.body().byteStream();
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            if (callback != null) {
                                if (bitmap != null) {
                                    callback.onSuccess(bitmap);
                                } else {
                                    callback.onFailure("Bitmap  is null");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }
                    }
                } else {
                    response.close();
                    if (callback != null) {
                        callback.onFailure("Status is " + response.code());
                    }
                }

            }
        });
    }

    /**
     * Makes a blocking request on the calling thread, which Android rejects on the main thread. It
     * uses a fresh client, so there is no logging interceptor and default timeouts apply. Returns
     * the body's contentLength, which is -1 when the length is unknown. A non-success status or
     * any exception returns 0.
     */
    public long getContentLength(String url) {

        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                long contentLength = response.body().contentLength();
                response.body().close();
                return contentLength;
            } else {
                if (response != null) {
                    response.close();
                }
                return 0;
            }
        } catch (IOException e) {
            //ignore
        } catch (Exception e) {
            //ignore
        }

        return 0;

    }
}
