/*
 * Watches the default accelerometer while the service runs and posts an action notification when a
 * near-weightless reading is followed, inside the window, by a hard jolt. onCreate fetches the
 * sensor, takes a partial wake lock and goes foreground. onStartCommand registers this service as
 * the listener, and onDestroy unregisters it and releases the lock. onSensorChanged holds the only
 * detection state, isFreeFall and freeFallTime, and triggerFallAlert hands the alert to
 * NotificationUtils.
 */
package com.melvetix.safety.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.melvetix.safety.R
import com.melvetix.safety.utils.NotificationUtils
import kotlin.math.sqrt

/**
 * Fall detection happens in two stages. A near-zero acceleration marks a free fall, and an impact
 * within a second after it confirms the fall.
 */
class FallDetectionService : Service(), SensorEventListener {
	private lateinit var sensorManager: SensorManager
	private var accelerometer: Sensor? = null
	private var wakeLock: PowerManager.WakeLock? = null

	/**
	 * Each reading under FREE_FALL_THRESHOLD sets freeFallTime again, so the window counts from
	 * the latest low reading, not from the first.
	 */
	private var isFreeFall = false
	private var freeFallTime: Long = 0L
	/**
	 * Both thresholds are compared against the magnitude of (x, y, z), which includes gravity. A
	 * phone at rest reads about 9.8, and one in free fall about 0.
	 */
	private val FREE_FALL_THRESHOLD = 3.0f // m/s^2
	private val IMPACT_THRESHOLD = 25.0f // m/s^2
	private val IMPACT_WINDOW_MS = 1000L

	override fun onCreate() {
		super.onCreate()
		sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
		acquireWakeLock()
		startForegroundNotification()
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// With no accelerometer on the device nothing is registered, and the service stays up
		// without readings.
		accelerometer?.also {
			sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
		}
		// START_STICKY has the system recreate the service after killing it and call this again
		// with a null intent, which this method does not read.
		return START_STICKY
	}

	override fun onDestroy() {
		sensorManager.unregisterListener(this)
		releaseWakeLock()
		super.onDestroy()
	}

	override fun onBind(intent: Intent?): IBinder? = null

	override fun onSensorChanged(event: SensorEvent?) {
		val sensor = event?.sensor
		if (event == null || sensor == null || sensor.type != Sensor.TYPE_ACCELEROMETER) return
		val x = event.values[0]
		val y = event.values[1]
		val z = event.values[2]
		val acceleration = sqrt(x * x + y * y + z * z)
		val now = System.currentTimeMillis()
		// The expiry test comes before the impact test, so a jolt counts only inside the window.
		// Free fall at t=0 and a 30 m/s^2 reading at t=400 ms gives 400 ≤ 1000 and an alert. The
		// same jolt at t=1200 ms only clears the flag.
		if (acceleration < FREE_FALL_THRESHOLD) {
			isFreeFall = true
			freeFallTime = now
		} else if (isFreeFall && now - freeFallTime > IMPACT_WINDOW_MS) {
			isFreeFall = false
		} else if (isFreeFall && acceleration > IMPACT_THRESHOLD) {
			Log.d("FallDetectionService", "Fall confirmed by impact!")
			triggerFallAlert()
			// Clearing the flag sends one alert per fall.
			isFreeFall = false
		}
	}

	private fun triggerFallAlert() {
		// Id 1 is the id that getDismissIntent puts in its extra, so Dismiss removes this
		// notification, and a later alert replaces it.
		NotificationUtils.showActionNotification(
			this,
			"Possible Fall Detected!",
			"We detected a possible fall. Please confirm your safety.",
			NotificationUtils.getAcknowledgeIntent(this),
			NotificationUtils.getDismissIntent(this),
			1
		)
	}

	override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

	private fun acquireWakeLock() {
		val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FallDetectionService::Wakelock")
		wakeLock?.acquire()
	}

	private fun releaseWakeLock() {
		wakeLock?.release()
		wakeLock = null
	}

	private fun startForegroundNotification() {
		val notification = NotificationCompat.Builder(this, NotificationUtils.EMERGENCY_CHANNEL_ID)
			.setContentTitle("Fall Detection Active")
			.setContentText("Monitoring for falls...")
			.setSmallIcon(R.drawable.ic_notification)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.build()
		startForeground(2028, notification)
	}
}
