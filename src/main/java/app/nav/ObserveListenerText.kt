/*
 * Forwards MapsNotificationListener status text to the activity's listener text, skipping values
 * while the activity is finishing; collection runs until cancelled.
 */
package app.nav

import com.bellelix.can2gaugelink.MainActivity
import com.bellelix.can2gaugelink.MapsNotificationListener

suspend fun ObserveListenerText(activity: MainActivity) {
    // Observe the service-published notification text
    MapsNotificationListener.statusTextRef.collect { text ->
        if (!activity.isFinishing) activity.updateListenerText(text)
    }
}
