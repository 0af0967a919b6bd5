/*
 * Passes every gauge NavUpdate to the activity's mini display until cancelled.
 */
package app.nav

import com.bellelix.can2gaugelink.MainActivity

suspend fun ObserveStateFlow(activity: MainActivity) {
    GaugeLink.gaugeStateFlow.collect {
        if (!activity.isFinishing) activity.updateMiniDisplay(it)
    }
}
