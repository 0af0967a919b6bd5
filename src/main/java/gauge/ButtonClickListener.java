/*
 * The listener of MainActivity's five action buttons, told apart by index: 0 opens the system's
 * notification-listener settings, 1 asks for the Bluetooth permissions, 2 scans for the gauge
 * again, 3 turns the gauge's turn-by-turn screen on and 4 stops navigation on the gauge.
 */
package gauge;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import app.nav.GaugeLink;
import app.nav.NavUpdate;
import app.nav.RegistryLauncher;

import com.bellelix.can2gaugelink.MainActivity;

public final class ButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;

    public ButtonClickListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0:
                activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                break;
            case 1:
                RegistryLauncher launcher = activity.permissionLauncher;
                launcher.registry.launch(launcher, activity.requiredPermissions);
                break;
            case 2:
                GaugeLink.INSTANCE.setStarted(false);
                GaugeLink.INSTANCE.start(activity);
                break;
            case 3:
                // Navigating; dc 0x3FE gives every other field its default.
                GaugeLink.INSTANCE.OnNavChanged(new NavUpdate(true, false, false, null, null, null, null, null, 0, 0, 0x3FE));
                break;
            default:
                GaugeLink.INSTANCE.OnNavChanged(NavUpdate.DEFAULT);
                break;
        }
    }
}
