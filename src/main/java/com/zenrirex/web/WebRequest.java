/*
 * Sends one OkHttp request and turns its outcome into a new instance of the given response class.
 * execute enqueues the call on the shared client. onFailure and onResponse both build a response,
 * set its data or error, and pass it to deliver, which posts the callback to the main looper. The
 * response class needs a public no-argument constructor, because newResponse creates it by
 * reflection.
 */
package com.zenrirex.web;

import android.os.Handler;
import android.os.Looper;

import com.zenrirex.util.Logger;
import com.zenrirex.web.api.ResponseCallback;
import com.zenrirex.web.api.WebResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * One HTTP request to a JSON API. The answer is {"data": {...}} or {"error": "message"}; the
 * callback hears it on the main thread.
 */
public class WebRequest<T extends WebResponse> {

    /**
     * One client serves all requests, so they share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final Request request;
    private final Class<T> responseType;

    public WebRequest(Request request, Class<T> responseType) {
        this.request = request;
        this.responseType = responseType;
    }

    /**
     * Sends the request; a null callback sends it and ignores the answer. A failed connection
     * gives an error without a message.
     */
    public void execute(final ResponseCallback<T> callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("WebRequest", e);
                T result = newResponse();
                result.setError(null);
                deliver(callback, result);
            }

            @Override
            public void onResponse(Call call, Response response) {
                T result = newResponse();
                // A non-2xx status starts the error as, for example, "HTTP 404". A JSON error
                // field replaces it, and if the field is absent the status error stays.
                String error = response.isSuccessful() ? null : "HTTP " + response.code();
                try {
                    ResponseBody body = response.body();
                    // An empty body parses as an empty object. A body that is not JSON is logged,
                    // which leaves data unset and keeps the status error.
                    JSONObject json = new JSONObject(body == null ? "{}" : body.string());
                    error = json.optString("error", error);
                    result.setData(json.optJSONObject("data"));
                } catch (Exception e) {
                    Logger.error("WebRequest", e);
                } finally {
                    // Closing in finally releases the connection even when reading or parsing
                    // fails.
                    response.close();
                }
                // A reply without data also counts as an error: a 200 reply with neither data nor
                // error gets setError(null).
                if (error != null || result.getData() == null) {
                    result.setError(error);
                }
                deliver(callback, result);
            }
        });
    }

    private T newResponse() {
        try {
            return responseType.newInstance();
        } catch (Exception e) {
            // Thrown on the OkHttp callback thread, so the callback is never reached.
            throw new IllegalStateException(e);
        }
    }

    private void deliver(final ResponseCallback<T> callback, final T response) {
        if (callback == null) {
            return;
        }
        // Posting to the main looper lets the callback work with views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(response);
            }
        });
    }
}
