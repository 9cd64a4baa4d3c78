/*
 * A Robolectric shadow that replaces PackageMonitor.register with an empty body, so code that
 * registers a monitor during a test runs without reaching the package manager.
 */
package com.quarirex.selfie;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part that Robolectric lacks: ShareActionProvider watches installed packages through a
 * PackageMonitor, whose registration Robolectric's package manager does not support.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }
}
