package com.zenrirex.siddurlib;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.zenrirex.data.Table;
import com.zenrirex.data.TableHelper;
import com.zenrirex.location.LocationSavedModel;
import com.zenrirex.siddurlib.db.DbTables;
import com.zenrirex.siddurlib.settings.PrefKeys;

/**
 * The siddur library's part of its host activity: the location that its screens use.
 */
public class ActivityModuleSiddurLib {

    private static final String KEY_SELECTED_LOCATION = PrefKeys.key("selected_location");

    private final FragmentActivity activity;

    /**
     * Only the activity is used here; the other options set up library screens that this app
     * does not show and are kept as the callers pass them.
     */
    public ActivityModuleSiddurLib(FragmentActivity activity, Bundle savedInstanceState, Object options,
                                   boolean option1, boolean option2, boolean option3, int mode,
                                   String databaseNumber, Object listener) {
        this.activity = activity;
    }

    /**
     * Selects the saved location with this id (a row of rb_location) for the library's screens.
     */
    public void selectLocation(int id) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(KEY_SELECTED_LOCATION, id).apply();
    }

    /**
     * The selected location, or null when none is selected or its row is gone.
     */
    @SuppressWarnings("unchecked")
    public LocationSavedModel getSelectedLocation() {
        int id = PreferenceManager.getDefaultSharedPreferences(activity).getInt(KEY_SELECTED_LOCATION, 0);
        if (id <= 0) {
            return null;
        }
        Table<LocationSavedModel> table = (Table<LocationSavedModel>) DbTables.rb_location.getTable();
        return new TableHelper<LocationSavedModel>(table).load(activity, id);
    }
}
