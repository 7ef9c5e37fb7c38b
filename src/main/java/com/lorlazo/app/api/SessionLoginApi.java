/*
 * Builds WebRequest objects for the server's settings, notification and sign-in endpoints, and
 * keeps the member's account in the default shared preferences. Every request starts from request,
 * which joins the base URL from MyApplication's config with the endpoint path. It also copies the
 * web view's cookies for that base URL into a Cookie header. The requests are only built here,
 * each paired with the class its answer is read into.
 */
package com.lorlazo.app.api;

import android.content.Context;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.lorlazo.app.MyApplication;
import com.zenrirex.web.WebRequest;
import com.zenrirex.web.api.WebResponse;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * The congregation's server API, at the settings' base URL. Requests carry the web screen's
 * cookies, so the server sees the member's web session.
 */
public class SessionLoginApi {

    private static final String PREF_KEY_ACCOUNT = "PREF_KEY_ACCOUNT";

    public static WebRequest<ApiModels.LoginResponse> fetchSettings(Context context) {
        // No body is set, so OkHttp sends this as a GET.
        return new WebRequest<>(request(context, "api/settings.php").build(), ApiModels.LoginResponse.class);
    }

    public static WebRequest<WebResponse> notificationOpened(Context context, String uuid, String url) {
        FormBody.Builder form = new FormBody.Builder().add("uuid", uuid);
        // The url field is left out of the form when there is none, so the server then receives
        // only uuid.
        if (url != null) {
            form.add("url", url);
        }
        return new WebRequest<>(request(context, "api/notification_opened.php").post(form.build()).build(), WebResponse.class);
    }

    public static WebRequest<ApiModels.LoginResponse> login(Context context, String token) {
        FormBody form = new FormBody.Builder().add("token", token).build();
        return new WebRequest<>(request(context, "api/login.php").post(form).build(), ApiModels.LoginResponse.class);
    }

    /**
     * Keeps the member's account as the server last sent it; null when nobody is signed in.
     */
    public static void setAccount(Context context, String account) {
        // apply writes in the background. A null account removes the key, so getAccount gives null
        // again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KEY_ACCOUNT, account).apply();
    }

    public static String getAccount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_ACCOUNT, null);
    }

    private static Request.Builder request(Context context, String path) {
        String baseUrl = MyApplication.get(context).config.baseUrl;
        Request.Builder builder = new Request.Builder().url(baseUrl + path);
        String cookies = CookieManager.getInstance().getCookie(baseUrl);
        // CookieManager returns null when it holds no cookies for the base URL, and the request
        // then goes without a Cookie header.
        if (cookies != null) {
            builder.header("Cookie", cookies);
        }
        return builder;
    }
}
