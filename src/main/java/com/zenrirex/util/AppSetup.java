package com.zenrirex.util;

import android.app.Activity;

import com.zenrirex.testing.RBAppTestService;

/**
 * The app's set-up call from its launcher activity.
 */
public class AppSetup {

    /**
     * With testing on, the activity is registered with the testing service, which starts it.
     * appKey and flavor name the app's build; nothing here reads them yet.
     */
    public static void init(Activity activity, String appKey, int flavor, boolean testing) {
        if (testing) {
            RBAppTestService.registerContext(activity);
        }
    }
}
