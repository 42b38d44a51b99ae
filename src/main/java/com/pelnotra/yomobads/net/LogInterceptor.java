package com.pelnotra.yomobads.net;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and the status of its response under the tag; the response body too when
 * showResponse is set.
 */
public class LogInterceptor implements Interceptor {

    private final String tag;
    private final boolean showResponse;

    public LogInterceptor(String tag, boolean showResponse) {
        this.tag = tag;
        this.showResponse = showResponse;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // All request headers go to the log as they are.
        Log.d(tag, request.method() + " " + request.url() + " " + request.headers());
        Response response = chain.proceed(request);
        // Logged only after proceed returns, so a call that throws leaves only the request line.
        Log.d(tag, response.code() + " " + request.url());
        if (showResponse && response.body() != null) {
            // peekBody copies at most 1 MB (1,048,576 bytes) without consuming the body, so the
            // caller can still read it; a longer body is logged cut off.
            Log.d(tag, response.peekBody(1024 * 1024).string());
        }
        return response;
    }
}
