// Stand-in for Fabric/Crashlytics: the crash-report kit; it records nothing remote.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
