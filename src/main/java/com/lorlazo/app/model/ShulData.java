/*
 * Holds the server's answer, which JsonModel fills from JSON by field name. onLoaded then marks
 * the model loaded and makes sure settings and info exist, so readers need no null checks on them.
 * Every value field is a String because JsonModel stores any JSON value's text, so a latitude of
 * 31.5 becomes "31.5".
 */
package com.lorlazo.app.model;

import com.zenrirex.json.JsonModel;

/**
 * The congregation's data as its server sends it: the app settings, the contact and donation
 * details, the donate URL template and the member's account.
 */
public class ShulData extends JsonModel {

    /**
     * Neither a String nor a JsonModel, so fromJson never fills it from the JSON. Only onLoaded
     * sets it, and it stays false on a model made with new.
     */
    public boolean loaded;

    public Settings settings;
    public Info info;
    public String donateUrl;
    public String account;

    @Override
    protected void onLoaded() {
        loaded = true;
        if (settings == null) {
            settings = new Settings();
        }
        if (info == null) {
            info = new Info();
        }
    }

    public static class Settings extends JsonModel {
        public String name;
        public String city;
        public String state;
        public String zip;
        public String country;
        public String timeZone;
        public String latitude;
        public String longitude;
        public String elevation;
        public String candleLightingOffset;
        public String havdalahOffset;
        public String ashkenaz;
        public String tzaisFormula;
        public String alosFormula;
        public String tallisMinutes;
        public String sponsorUrl;
        public String website;
        /**
         * A nested array or object arrives here as its JSON text.
         */
        public String moreMenuJson;
        public String paymentUrl;
    }

    public static class Info extends JsonModel {
        public String name;
        public String address;
        public String address2;
        public String city;
        public String state;
        public String zip;
        public String country;
        public String phone;
        public String email;
        public String website;
        public String latitude;
        public String longitude;
        public String currencySymbol;
        public String sponsorName;
        public String sponsorMessage;
        public String donateMessageHtml;
    }
}
