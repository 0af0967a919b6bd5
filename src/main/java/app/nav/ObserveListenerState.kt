/*
 * Forwards each route state that MapsNotificationListener publishes to the activity's listener
 * label, skipping values while the activity is finishing.
 */
package app.nav

import com.bellelix.can2gaugelink.MainActivity
import com.bellelix.can2gaugelink.MapsNotificationListener

suspend fun ObserveListenerState(activity: MainActivity) {
    // Observe the service-published listener state
    MapsNotificationListener.routeStateRef.collect { listenerState ->
        if (!activity.isFinishing) activity.updateListenerLabel(listenerState)
    }
}
