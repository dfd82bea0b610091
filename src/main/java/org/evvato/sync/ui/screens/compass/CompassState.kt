package org.evvato.sync.ui.screens.compass

import android.hardware.GeomagneticField
import android.hardware.SensorManager
import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs

/**
 * Compass data: the live device heading, the current location fix and an
 * optional target point. The target can be dropped at the current position or
 * set from coordinates; distance, bearing and the approaching trend follow it.
 *
 * The compass itself is NOT frozen: it keeps updating in real time, so the
 * heading always reflects true north (compensated for magnetic declination at
 * the current fix).
 */
class CompassState {
    /**
     * Latest accepted fix; null until the first one arrives, and it stays non-null afterwards
     * because nothing clears it.
     */
    var current: Location? by mutableStateOf(null); internal set
    /** Target coordinates; null when no target is set. */
    var target: Location? by mutableStateOf(null)
    /**
     * True when fixes are getting closer to the target, false when moving away,
     * null until a trend is seen. The distance must change by more than half the
     * fix accuracy (at least 2 m) to register, so GPS jitter doesn't flip it.
     */
    var approaching: Boolean? by mutableStateOf(null); internal set
    /** Device heading (0-360°, clockwise from TRUE north). */
    var azimuthDeg: Float by mutableFloatStateOf(0f); internal set
    /** Estimated horizontal accuracy (metres) of the current fix, or null. */
    var accuracyMeters: Float? by mutableStateOf(null); internal set
    /** Magnetometer calibration status (0 = UNRELIABLE … 3 = HIGH); used to warn when the compass can't be trusted. */
    var magneticAccuracy: Int by mutableIntStateOf(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM); internal set
    /** True when the magnetic compass reads unreliable – the user should figure-8 the phone to calibrate. */
    val needsCalibration: Boolean get() = magneticAccuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW

    /** Magnetic declination at the current fix (added to raw magnetic heading to get true heading). */
    internal var declination: Float = 0f
    /**
     * Distance at which the trend last flipped or started. It only moves when a change clears the
     * noise band, so slow drift adds up until it counts.
     */
    private var lastTrendDistance: Float? = null

    val hasFix: Boolean get() = current != null

    /** Distance to the target, or null if unknown. */
    val distanceMeters: Float?
        get() {
            val cur = current ?: return null
            // Null when either end is missing. The target is usually built from coordinates alone,
            // so the distance is taken on the ellipsoid and ignores altitude.
            return cur.distanceTo(target ?: return null)
        }

    /** True-heading bearing from here to the target (0-360°), or null if unknown. */
    val targetBearingDeg: Float?
        get() {
            val cur = current ?: return null
            // bearingTo returns -180..180; the double modulo folds it into 0..360, so -90 becomes
            // 270.
            return ((cur.bearingTo(target ?: return null)) % 360f + 360f) % 360f
        }

    /** Marks the current position as the target. We stand on it, so the trend
     *  starts from a distance of zero. */
    fun dropPointHere() {
        val cur = current ?: return
        // Copy of the fix, so later changes to the current location can't move the target.
        target = Location(cur)
        // Standing on the target means the next fix farther than the noise band out reads as
        // moving away.
        lastTrendDistance = 0f
        approaching = null
    }

    /** Sets the target from coordinates and resets the trend history. */
    fun setTarget(lat: Double, lng: Double) {
        target = Location("fixed").apply {
            latitude = lat
            longitude = lng
        }
        // Unknown start distance: the first fix after this only records a baseline and never sets
        // a trend.
        lastTrendDistance = null
        approaching = null
    }

    /** Drop the target and its trend history. */
    fun clearTarget() {
        target = null
        approaching = null
        lastTrendDistance = null
    }

    internal fun onLocation(loc: Location) {
        current = loc
        // A fix without accuracy keeps the previous value rather than clearing it, so the noise
        // band may come from an older fix.
        if (loc.hasAccuracy()) accuracyMeters = loc.accuracy
        // Keep the magnetic-north → true-north correction fresh as the fix updates.
        declination = GeomagneticField(
            loc.latitude.toFloat(), loc.longitude.toFloat(),
            loc.altitude.toFloat(), System.currentTimeMillis(),
        ).declination

        val tgt = target
        if (tgt != null) {
            val dNow = loc.distanceTo(tgt)
            val prev = lastTrendDistance
            if (prev != null) {
                val delta = dNow - prev
                // Without any accuracy reading, 5 m is assumed. The band is never below 1 m, so
                // with 8 m accuracy a change has to exceed 4 m.
                val noise = (accuracyMeters ?: 5f).coerceAtLeast(2f)
                if (abs(delta) > noise * 0.5f) {
                    approaching = delta < 0f
                    // Only advanced when the trend is updated. A 3 m step and then another 3 m
                    // step compared against a 4 m band registers on the second step, at 6 m.
                    lastTrendDistance = dNow
                }
            } else {
                lastTrendDistance = dNow
            }
        }
    }
}
