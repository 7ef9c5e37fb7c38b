package com.zenrirex.app;

import android.os.Bundle;

/**
 * How BaseActivity.showFragment shows a screen.
 */
public class FragmentOptions {

    String parentClass;
    Bundle parentArgs;

    /**
     * The screen that Back from this one lands on; it is shown first when it isn't there.
     */
    public FragmentOptions setParent(String fragmentClassName, Bundle args) {
        this.parentClass = fragmentClassName;
        this.parentArgs = args;
        return this;
    }
}
