package com.lorlazo.app;

import com.zenrirex.app.managed.ManagedFragment;

/**
 * A screen of the app; web content needs the internet to be shown.
 */
public abstract class AppFragment extends ManagedFragment {

    public boolean isWebContent() {
        return false;
    }

    public boolean requiresInternet() {
        return isWebContent();
    }
}
