/*
 * Mirrors GaugeLink navigation text into the activity's navigation label until cancelled.
 */
package app.nav

import com.bellelix.can2gaugelink.MainActivity

suspend fun ObserveNavigationText(activity: MainActivity) {
    GaugeLink.navigationTextFlow.collect {
        if (!activity.isFinishing) activity.updateNavigationLabel(it)
    }
}
