package com.zenrirex.web.api;

import android.content.Context;

import org.json.JSONObject;

/**
 * A server's answer: its JSON data, or the error that stopped it.
 */
public class WebResponse {

    private JSONObject data;
    private boolean failed;
    private String errorMessage;

    public WebResponse() {
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Marks the answer failed, with the server's message when it gave one.
     */
    public void setError(String errorMessage) {
        this.failed = true;
        this.errorMessage = errorMessage;
    }

    public boolean hasError() {
        return failed;
    }

    /**
     * The server's or the connection's message, or null when there is none.
     */
    public String getErrorMessage(Context context) {
        return errorMessage;
    }
}
