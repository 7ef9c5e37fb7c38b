package com.lorlazo.app;

import android.content.Context;

/**
 * A screen of MainActivity, which it reaches as `activity`.
 */
public abstract class BaseFragment extends AppFragment {

    protected MainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }
}
