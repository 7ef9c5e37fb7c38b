package com.zenrirex.web.api;

/**
 * Hears a request's answer on the main thread.
 */
public interface ResponseCallback<T extends WebResponse> {

    void onResponse(T response);
}
