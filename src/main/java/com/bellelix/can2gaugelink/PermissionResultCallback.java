/*
 * MainActivity's answer to its permission request: the labels are refreshed and, once every
 * permission is held, GaugeLink is started, as onResume does.
 */
package com.bellelix.can2gaugelink;

import app.nav.GaugeLink;
import app.nav.ResultCallback;

public final class PermissionResultCallback implements ResultCallback {
    public final MainActivity activity;

    public PermissionResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        activity.refreshAccessState();
        if (activity.hasBluetoothPermission()) {
            GaugeLink.INSTANCE.start(activity);
        }
    }
}
