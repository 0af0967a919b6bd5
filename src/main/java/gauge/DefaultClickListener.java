/*
 * Dump State: writes the app's state to the log.
 */
package gauge;

import android.util.Log;
import android.view.View;

import app.nav.GaugeLink;

import com.bellelix.can2gaugelink.MapsNotificationListener;

/**
 * The values are read once at the tap, so the log shows the state at that moment.
 */
public final class DefaultClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        GaugeLink link = GaugeLink.INSTANCE;
        // The route is null when no Maps navigation is showing, logged as "none".
        MapsRoute route = MapsNotificationListener.routeStateRef.getValue();
        Log.i("DumpState", "gauge status: " + link.getStatusFlow().getValue());
        Log.i("DumpState", "last update: " + link.getGaugeStateFlow().getValue());
        Log.i("DumpState", "navigation text: " + link.getNavigationTextFlow().getValue());
        // Only whether the characteristic was found is logged, not the object itself.
        Log.i("DumpState", "instruction characteristic found: " + (link.getFallbackCharacteristic() != null));
        Log.i("DumpState", "Maps route: " + (route == null ? "none" : route.title + " | " + route.text + " | " + route.sub));
        Log.i("DumpState", "listener: " + MapsNotificationListener.statusTextRef.getValue());
    }
}
