/*
 * Reads the bundled JSON settings file once in onCreate and turns it into four public parts that
 * the rest of the app reads through MyApplication.get: theme, config, settings and menuItems. load
 * fills all four in turn, so anything that reads them, addToReport included, must run after
 * onCreate. Theme keeps its colours as text and parses them on each call to its getters.
 */
package com.lorlazo.app;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.lorlazo.app.model.MenuItem2;
import com.zenrirex.app.RBApp;
import com.zenrirex.testing.ReportAdder;
import com.zenrirex.util.Logger;
import com.zenrirex.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app: its theme, server settings and menu, read at start from the settings file that ships
 * in its assets.
 */
public class MyApplication extends RBApp implements ReportAdder {

    static final String SETTINGS_FILE = "app_settings.json";

    public Theme theme;
    public Config config;
    public Settings settings;
    public MenuItem2[] menuItems;

    public static MyApplication get(Context context) {
        return (MyApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        InputStream in = null;
        try {
            in = getAssets().open(SETTINGS_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copy(in, out, null);
            // Any exception from opening, copying or parsing is rethrown below, including one
            // thrown by load when a section it reads is absent, so onCreate fails instead of
            // returning with the settings half read.
            load(new JSONObject(out.toString("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException("The app's settings file can't be read", e);
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    void load(JSONObject json) {
        JSONObject themeJson = json.optJSONObject("theme");
        theme = new Theme();
        // Keys absent from the theme object fall back to "default" for style and to null for the
        // rest; a null colour makes its getter return null.
        theme.style = themeJson.optString("style", "default");
        theme.headerImage = themeJson.optString("headerImage", null);
        theme.logoImage = themeJson.optString("logoImage", null);
        theme.donateLabel = themeJson.optString("donateLabel", null);
        theme.primaryColor = themeJson.optString("primaryColor", null);
        theme.footerColor = themeJson.optString("footerColor", null);
        theme.datesBackgroundColor = themeJson.optString("datesBackgroundColor", null);

        config = new Config();
        // optString gives an empty string when baseUrl is absent. SessionLoginApi puts this value
        // directly in front of each path, so a base ending in "/" followed by "api/login.php"
        // forms the full address.
        config.baseUrl = json.optJSONObject("config").optString("baseUrl");

        settings = new Settings();
        settings.inIsrael = json.optJSONObject("settings").optBoolean("inIsrael", false);

        // With no menuItems array the loop body never runs, and menuItems ends up an empty array
        // rather than null. Title and link default to an empty string and icon to null, which
        // MenuItem2.getIconRes turns into 0.
        JSONArray items = json.optJSONArray("menuItems");
        ArrayList<MenuItem2> list = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            list.add(new MenuItem2(item.optString("title"), item.optString("link"), item.optString("icon", null)));
        }
        menuItems = list.toArray(new MenuItem2[0]);
    }

    @Override
    public void addToReport(StringBuilder report, String newline, ArrayList<Uri> attachments) {
        // Relies on load having run, because every field read here is set there.
        report.append("Theme style: ").append(theme.style).append(newline);
        report.append("Base URL: ").append(config.baseUrl).append(newline);
        report.append("In Israel: ").append(settings.inIsrael).append(newline);
        report.append("Menu items: ").append(menuItems.length);
    }

    public static class Theme {
        /**
         * "default" or "light_imageHeader".
         */
        public String style;
        public String headerImage;
        public String logoImage;
        public String donateLabel;
        /**
         * Kept as the file's text. Read them through the getters, which parse the text on each
         * call.
         */
        String primaryColor;
        String footerColor;
        String datesBackgroundColor;

        public Integer getPrimaryColor() {
            return parse(primaryColor);
        }

        public Integer getFooterColor() {
            return parse(footerColor);
        }

        public Integer getDatesBackgroundColor() {
            return parse(datesBackgroundColor);
        }

        /**
         * Color.parseColor accepts "#RRGGBB" or "#AARRGGBB", so "#FF0000" gives 0xFFFF0000. Text
         * it rejects is logged, and the getter then returns null, as it does for a missing colour.
         */
        private static Integer parse(String color) {
            try {
                return color == null ? null : Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                Logger.error("MyApplication", e);
                return null;
            }
        }
    }

    public static class Config {
        /**
         * The congregation's site, with a trailing slash; its API lives under it.
         */
        public String baseUrl;
    }

    public static class Settings {
        /**
         * Boxed, but load always sets it, to false when the settings object lacks the key.
         */
        public Boolean inIsrael;
    }
}
