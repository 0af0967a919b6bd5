/*
 * Reads Google Maps' navigation notification. Each post becomes a MapsRoute for the screen's Maps
 * card, a status text and a NavUpdate for GaugeLink; removing it ends the route. Other apps'
 * notifications are ignored.
 */
package com.bellelix.can2gaugelink

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Color
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.nav.Arrow
import app.nav.BleNavProtocol
import app.nav.GaugeLink
import app.nav.NavNotifications
import app.nav.NavPatterns
import app.nav.NavUpdate
import gauge.MapsRoute
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Calendar
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Its state reaches the rest of the app only through the two flows in the companion, which the
 * screen and the Dump State button read.
 */
class MapsNotificationListener : NotificationListenerService() {

    override fun onListenerConnected() {
        statusTextRef.value = "Listening for Google Maps navigation"
    }

    override fun onListenerDisconnected() {
        statusTextRef.value = "Notification listener not connected"
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Posts from any other app stop here, before the route, the status or GaugeLink are
        // touched.
        if (!NavNotifications.isMapsNavigation(sbn)) return
        val notification = sbn.notification
        val extras = notification.extras
        // A missing extra becomes an empty string, so readNavUpdate and MapsRoute never get null
        // text.
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
        val sub = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString() ?: ""
        val icon = NavNotifications.loadLargeIcon(this, notification)
        // The screen's card is updated from the raw texts before parsing, so it shows them even
        // when nothing in them can be parsed.
        routeStateRef.value = MapsRoute(icon, title, text, sub)
        val update = readNavUpdate(title, text, sub, icon)
        // Only non-empty parts are joined, so "300 m", "Turn left" and "12 min · 4.5 km" read
        // "Maps: 300 m · Turn left · 12 min · 4.5 km".
        statusTextRef.value = "Maps: " + listOf(update.distText, update.instruction, update.etaText)
            .filter { it.isNotEmpty() }.joinToString(" · ")
        GaugeLink.OnNavChanged(update)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (!NavNotifications.isMapsNavigation(sbn)) return
        routeStateRef.value = null
        GaugeLink.OnNavChanged(NavUpdate.DEFAULT)
        statusTextRef.value = "Maps navigation ended"
        // Clearing the largest distance seen lets the next route's progress start from its own
        // first reading.
        NavPatterns.lastDistanceMeters = 0.0
    }

    companion object {
        @JvmField
        val routeStateRef = MutableStateFlow<MapsRoute?>(null)
        @JvmField
        val statusTextRef = MutableStateFlow("Notification listener not connected")

        fun readNavUpdate(title: String, text: String, sub: String, icon: Bitmap?): NavUpdate {
            val said = "$title $text".lowercase()
            val distance = NavNotifications.distancePattern.find(title)
            // Group 1 is the number and group 2 the unit; "0.4 mi" gives 643.7 m, rounded to 644.
            val distanceMeters = distance?.let { metres(it.groupValues[1], it.groupValues[2]).roundToLong() }
            // The text wins; when it is empty the title stands in with its distance cut out, so
            // "80 m Main St" gives "Main St".
            val instruction = text.ifEmpty { distance?.let { title.removeRange(it.range) }?.trim() ?: title }
            val arrowId = arrowIdOf(instruction.lowercase())
            // Maps' picture is sent only when no stored arrow fits the words, with 0 as its
            // distance when the title has none.
            val arrow = if (arrowId == 0 && icon != null) arrowOf(icon, distanceMeters ?: 0L) else null
            return NavUpdate(
                true, "rerouting" in said, "arrived" in said, distanceMeters, distance?.value ?: "",
                instruction, sub, arrow, arrowId, progressOf(sub)
            )
        }

        private fun metres(number: String, unit: String): Double {
            // A comma decimal is accepted, so "1,2 km" gives 1200; any unit not listed, such as
            // "m", is taken as metres.
            val value = number.replace(',', '.').toDouble()
            return when (unit) {
                "km" -> value * 1000
                "mi" -> value * 1609.344
                "ft" -> value * 0.3048
                "yd" -> value * 0.9144
                else -> value
            }
        }

        /** The 1-based place in BleNavProtocol.arrowNames that the words pick, 0 when none fits. */
        private fun arrowIdOf(words: String): Int {
            // Whole words only, so "left" is not found inside a longer word.
            fun has(vararg any: String) = any.any { Regex("\\b$it\\b").containsMatchIn(words) }
            // Order decides: "Keep left at the fork" is slight_left because that test comes before
            // plain left, and a roundabout's exit number is appended, 1 when none is named.
            val name = when {
                has("u-turn", "u turn", "uturn") -> "uturn"
                has("roundabout") -> "roundabout" + (NavNotifications.exitPattern.find(words)
                    ?.let { NavNotifications.exitNumbers[it.groupValues[1]] } ?: 1)
                has("slight", "keep") && has("left") -> "slight_left"
                has("slight", "keep") && has("right") -> "slight_right"
                has("left") -> "left"
                has("right") -> "right"
                has("straight", "continue", "head") -> "straight"
                has("destination") -> "arrive"
                else -> return 0
            }
            // indexOf gives -1 for a name not in the list, so the sum is 0, the same as no match.
            return BleNavProtocol.arrowNames.indexOf(name) + 1
        }

        /** Maps' picture as 32x32 dots: a dot where the pixel is mostly opaque. */
        private fun arrowOf(icon: Bitmap, distance: Long): Arrow {
            val scaled = Bitmap.createScaledBitmap(icon, 32, 32, true)
            val bits = ByteArray(4 * 32)
            for (y in 0 until 32) for (x in 0 until 32) {
                if (Color.alpha(scaled.getPixel(x, y)) >= 128) {
                    // Row y owns bytes y*4 to y*4+3; x=0 sets 0x80 of byte 0, x=9 sets 0x40 of
                    // byte 1.
                    bits[y * 4 + x / 8] = (bits[y * 4 + x / 8].toInt() or (128 shr (x % 8))).toByte()
                }
            }
            return Arrow(32, 32, bits, distance)
        }

        /**
         * Tenths of a percent done, from what the subtext says is left (metres, else minutes)
         * against the most that was left since the route started; -1 when it says neither.
         */
        private fun progressOf(sub: String): Int {
            val left = leftOf(sub) ?: return -1
            // The largest amount left, kept in NavPatterns across calls, is the route's length:
            // 4500 m then 3000 m gives 1000*(1-3000/4500)=333.
            if (left > NavPatterns.lastDistanceMeters) NavPatterns.lastDistanceMeters = left
            // With nothing above zero seen yet, this returns 0 instead of dividing by zero.
            if (NavPatterns.lastDistanceMeters <= 0.0) return 0
            return (1000 * (1 - left / NavPatterns.lastDistanceMeters)).roundToInt()
        }

        private fun leftOf(sub: String): Double? {
            // A distance in the subtext wins over any time in it.
            NavPatterns.distanceRegex.find(sub)?.let { return metres(it.groupValues[1], it.groupValues[2]) }
            val hours = NavPatterns.hoursRegex.find(sub)?.groupValues?.get(1)?.toDouble()
            val minutes = NavPatterns.minutesRegex.find(sub)?.groupValues?.get(1)?.toDouble()
            // Hours and minutes may come alone or together: "1 hr 30 min" gives 90.
            if (hours != null || minutes != null) return (hours ?: 0.0) * 60 + (minutes ?: 0.0)
            val clock = NavPatterns.clockTimeRegex.find(sub) ?: return null
            var hour = clock.groupValues[1].toInt()
            val marker = clock.groupValues[3]
            // With an am/pm marker, 12 pm stays 12 and 12 am becomes 0; without one the hour is
            // read as 24-hour.
            if (marker.isNotEmpty()) hour = hour % 12 + (if (marker.startsWith("p")) 12 else 0)
            val now = Calendar.getInstance()
            val minutesNow = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
            // Adding 1440 before the modulo wraps past midnight: an ETA of 00:10 at 23:50 gives
            // (10-1430+1440)%1440 = 20 minutes.
            return ((hour * 60 + clock.groupValues[2].toInt() - minutesNow + 1440) % 1440).toDouble()
        }
    }
}
