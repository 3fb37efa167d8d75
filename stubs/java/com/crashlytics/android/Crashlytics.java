// Stand-in for Crashlytics (not served here; crash reports would go to an outside server). No-op.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public Crashlytics() {
    }
}
