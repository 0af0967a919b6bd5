/*
 * Runs the five observers in parallel while the activity is at least STARTED. repeatOnLifecycle
 * cancels them on stop and relaunches them on the next start. The call suspends until the
 * lifecycle is destroyed, and returns at once if it already is.
 */
package app.nav

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.bellelix.can2gaugelink.MainActivity
import kotlinx.coroutines.launch

suspend fun CollectWhenStarted(activity: MainActivity) {
    val lifecycle = activity.lifecycle
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        // Observe BLE/gauge status text
        launch { ObserveIdleState(activity) }
        // Observe notification listener state
        launch { ObserveListenerState(activity) }
        // Observe the current navigation text
        launch { ObserveNavigationText(activity) }
        // Observe the notification listener's text
        launch { ObserveListenerText(activity) }
        // Observe the gauge state for the mini display
        launch { ObserveStateFlow(activity) }
    }
}
