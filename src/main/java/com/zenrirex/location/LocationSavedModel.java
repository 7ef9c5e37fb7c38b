package com.zenrirex.location;

/**
 * A place kept in the location table, with what the zmanim need: position, elevation and time zone.
 */
public class LocationSavedModel {

    public long id;

    public int type;
    public int source;
    public boolean isAutomatic;
    public boolean isCurrent;
    public boolean isHidden;

    public String name;
    public String city;
    public String state;
    public String zip;
    public String country;
    public String timeZone;

    public double latitude;
    public double longitude;
    public double elevation;

    public boolean inIsrael;
    public int candleLightingOffset;
}
