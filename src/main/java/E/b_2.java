/*
 * MainActivity's answer to its permission request: the labels are refreshed and, once every
 * permission is held, GaugeLink is started, as onResume does.
 */
package E;

import app.nav.GaugeLink;
import app.nav.ResultCallback;

import com.bellelix.can2gaugelink.MainActivity;

public final class b_2 implements ResultCallback {
    public final MainActivity activity;

    public b_2(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a(Object result) {
        activity.refreshAccessState();
        if (activity.hasBluetoothPermission()) {
            GaugeLink.INSTANCE.start(activity);
        }
    }
}
