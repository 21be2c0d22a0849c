/*
 * Tells moving from still with the accelerometer: a reading whose magnitude departs from gravity
 * by more than MOVE_THRESHOLD counts as moving; the listener hears only changes of that state.
 */
package motion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.sqrt

class MotionDetector(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private var listener: ((Boolean) -> Unit)? = null
    private var moving: Boolean? = null

    fun startDetection(onChange: (Boolean) -> Unit) {
        listener = onChange
        val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun stopDetection() {
        sensorManager?.unregisterListener(this)
        listener = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = Triple(event.values[0], event.values[1], event.values[2])
        val nowMoving = abs(sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH) > MOVE_THRESHOLD
        if (nowMoving != moving) {
            moving = nowMoving
            listener?.invoke(nowMoving)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        const val MOVE_THRESHOLD = 1.5f
    }
}
