/*
 * Mirrors GaugeLink status text into the activity's idle label until cancelled.
 */
package app.nav

import com.bellelix.can2gaugelink.MainActivity

suspend fun ObserveIdleState(activity: MainActivity) {
    GaugeLink.statusFlow.collect {
        if (!activity.isFinishing) activity.updateIdleLabel(it)
    }
}
