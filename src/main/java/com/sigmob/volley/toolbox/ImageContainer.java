package com.sigmob.volley.toolbox;

/**
 * One image request made through an ImageLoader, held by the view until it is cancelled or a
 * newer URL replaces it.
 */
public class ImageContainer {

    private final String requestUrl;

    /**
     * Volatile, so a cancel made on any thread is seen by the main-thread check just before
     * delivery.
     */
    private volatile boolean cancelled;

    /**
     * Package-private, so only ImageLoader creates containers.
     */
    ImageContainer(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    /**
     * Returns the URL of the request.
     */
    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * Stops the result from reaching the listener; the fetch itself may still finish.
     */
    public void cancelRequest() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
