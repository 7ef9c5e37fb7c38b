package com.lorlazo.app.api;

import com.zenrirex.web.api.WebResponse;

/**
 * The answers of the congregation's server.
 */
public class ApiModels {

    /**
     * The settings and sign-in answer: the congregation's data, or login_status for a sign-in.
     */
    public static class LoginResponse extends WebResponse {
    }
}
