package com.zenrirex.app;

import android.content.Context;

/**
 * A screen that names itself; the activity shows the title in the action bar and the testing
 * report lists it.
 */
public interface TitleProvider {

    String getTitle(Context context);
}
