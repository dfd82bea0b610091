package org.evvato.sync.ui.screens.compass

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlin.math.abs

/** Hysteresis for flat vs. upright mode (see the rotation listener in [rememberCompassState]). */
private const val FLAT_ENTER = 0.55f   // |R[8]| above → treat as lying flat
/**
 * The gap between the two thresholds keeps the mode from flickering when the tilt sits near one
 * value.
 */
private const val FLAT_EXIT = 0.45f    // |R[8]| below → treat as upright (camera view)

/**
 * Compass data source: reads the rotation-vector sensor for device heading
 * (true north, tilt-compensated) and GPS/network location for coordinates.
 * Location updates start only when [hasPermission] is true; sensors work without it.
 *
 * The compass itself always updates – you point the phone and read your angle
 * against north.
 */
@Composable
fun rememberCompassState(hasPermission: Boolean): CompassState {
    val context = LocalContext.current
    val state = remember { CompassState() }

    // Device heading from the rotation-vector sensor.
    //
    // Two ways of reading the rotation matrix are used:
    //
    //   1. flat     — when the phone is lying mostly horizontal, the rotation
    //                 matrix is used as is: the heading follows the device top.
    //
    //   2. upright  — when the phone is held mostly vertical,
    //                 `remapCoordinateSystem(R, AXIS_X, AXIS_MINUS_Z, …)`
    //                 makes the heading follow the camera's view direction.
    //
    // We swap between the two on a hysteresis threshold on `R[8]`.
    DisposableEffect(Unit) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotSensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val magSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

        val rotMat = FloatArray(9)
        val upright = FloatArray(9)
        val orientation = FloatArray(3)
        // NaN marks that no reading has arrived yet, so the first heading is taken as is instead
        // of easing in from 0.
        var smoothed = Float.NaN
        var isFlat = true   // hysteresis state

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // The magnetometer is registered only to get accuracy callbacks; its readings are
                // ignored here.
                if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
                try {
                    SensorManager.getRotationMatrixFromVector(rotMat, event.values)
                } catch (e: IllegalArgumentException) {
                    // Some devices deliver more values than this call accepts and make it throw.
                    // That reading is skipped rather than crashing the listener.
                    return
                }

                // R[8] = sensor Z expressed in reference Z; large → device lying flat.
                val vert = abs(rotMat[8])
                // Flat mode is left only below 0.45 and entered again only above 0.55.
                if (isFlat && vert < FLAT_EXIT) isFlat = false
                else if (!isFlat && vert > FLAT_ENTER) isFlat = true

                val m = when {
                    isFlat -> rotMat
                    // If the remap fails, the flat matrix is used so a heading is still produced.
                    SensorManager.remapCoordinateSystem(
                        rotMat,
                        SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z,
                        upright,
                    ) -> upright
                    else -> rotMat
                }
                SensorManager.getOrientation(m, orientation)

                var deg = Math.toDegrees(orientation[0].toDouble()).toFloat()
                // Declination turns the magnetic heading into a true one. It is 0 until the first
                // fix, so the heading is magnetic until then.
                deg = ((deg + state.declination) % 360f + 360f) % 360f

                // The low-pass acts on the wrapped angle, so that 359° to 1° moves 2°, not 358°.
                smoothed = if (smoothed.isNaN()) deg else lowPassAngle(smoothed, deg, 0.18f)
                state.azimuthDeg = smoothed
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                // Calibration status only comes from the magnetometer; rotation-vector accuracy
                // changes are not shown.
                if (sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) state.magneticAccuracy = accuracy
            }
        }
        if (rotSensor != null) sm.registerListener(listener, rotSensor, SensorManager.SENSOR_DELAY_GAME)
        // A slow rate is enough, because only accuracy changes are used from this sensor.
        if (magSensor != null) sm.registerListener(listener, magSensor, SensorManager.SENSOR_DELAY_NORMAL)

        // Removes the one listener from both sensors.
        onDispose { sm.unregisterListener(listener) }
    }

    // Location fixes; runs only once permission is granted.
    DisposableEffect(hasPermission) {
        // Keyed on permission, so granting it later starts updates without recreating the state.
        if (!hasPermission) return@DisposableEffect onDispose {}
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { loc ->
            // Once we have a GPS fix, network fixes don't replace it. Network is
            // still taken when there's no GPS fix, and GPS always wins over it.
            val cur = state.current
            val curIsRefinable = cur?.provider == LocationManager.GPS_PROVIDER
            // Network replaces network and takes over when there's no fix yet. GPS always wins.
            if (cur == null || loc.provider == LocationManager.GPS_PROVIDER || !curIsRefinable) {
                state.onLocation(loc)
            }
        }
        try {
            // Get an instant fix before GPS warms up.
            lastKnown(lm)?.let { state.onLocation(it) }
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener)
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 0f, listener)
        } catch (e: SecurityException) { /* permission raced */ }
        onDispose { lm.removeUpdates(listener) }
    }

    return state
}

private fun lastKnown(lm: LocationManager): Location? =
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }

private fun lowPassAngle(prev: Float, next: Float, alpha: Float): Float {
    var diff = next - prev
    // Brings the difference into -180..180 so smoothing takes the short way round the circle.
    if (diff > 180f) diff -= 360f
    if (diff < -180f) diff += 360f
    val out = prev + alpha * diff
    return ((out % 360f) + 360f) % 360f
}
