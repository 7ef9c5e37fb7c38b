// Stand-in for Fabric/Crashlytics: a part that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
