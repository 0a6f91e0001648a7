/*
 * Detects possible crashes by pairing an accelerometer spike with a drop in reported GPS speed,
 * then shows an action notification asking the user to confirm their safety. onSensorChanged marks
 * a crash candidate when the summed absolute axis readings exceed the threshold, notes the time
 * and asks for the last known location. requestLocationUpdate compares that location's speed with
 * the previous one and calls triggerCrashAlert when the drop is large while the candidate flag is
 * set. The flag, its timestamp, lastSpeed and lastLocation are shared between the sensor callback
 * and the location listener, and a partial wake lock without timeout keeps the CPU awake until
 * onDestroy.
 */
package com.melvetix.safety.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.melvetix.safety.R
import com.melvetix.safety.utils.NotificationUtils

class CrashDetectionService : Service(), SensorEventListener {
	private lateinit var sensorManager: SensorManager
	private var accelerometer: Sensor? = null
	private var wakeLock: PowerManager.WakeLock? = null
	private lateinit var fusedLocationClient: FusedLocationProviderClient

	private var isCrashCandidate = false
	private var crashDetectedTime: Long = 0L
	/**
	 * Compared with |x|+|y|+|z|, which includes gravity: a phone at rest reads about 9.8, while a
	 * jolt of (20, 10, 9.8) sums to 39.8 and passes.
	 */
	private val CRASH_ACCEL_THRESHOLD = 35.0f // m/s^2, tune as needed
	/**
	 * For example, a previous speed of 15 m/s followed by 5 m/s is a drop of 10, which confirms a
	 * candidate.
	 */
	private val SPEED_DROP_THRESHOLD = 8.0f // m/s
	private var lastSpeed: Float = 0f
	private var lastLocation: Location? = null

	override fun onCreate() {
		super.onCreate()
		sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
		acquireWakeLock()
		startForegroundNotification()
	}

	/**
	 * The location request here gives lastSpeed and lastLocation a baseline before any spike,
	 * since confirmation needs a previous fix.
	 */
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		accelerometer?.also {
			sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
		}
		requestLocationUpdate()
		return START_STICKY
	}

	override fun onDestroy() {
		sensorManager.unregisterListener(this)
		releaseWakeLock()
		super.onDestroy()
	}

	override fun onBind(intent: Intent?): IBinder? = null

	override fun onSensorChanged(event: SensorEvent?) {
		// Use safe call and check for null before accessing
		val sensor = event?.sensor
		if (event == null || sensor == null || sensor.type != Sensor.TYPE_ACCELEROMETER) return
		val x = event.values[0]
		val y = event.values[1]
		val z = event.values[2]
		val acceleration = Math.abs(x) + Math.abs(y) + Math.abs(z)
		val now = System.currentTimeMillis()
		// Opens a five-second candidate window only when none is open, so further spikes inside it
		// do not move crashDetectedTime.
		if (acceleration > CRASH_ACCEL_THRESHOLD && !isCrashCandidate) {
			isCrashCandidate = true
			crashDetectedTime = now
			Log.d("CrashDetectionService", "Potential crash detected (high acceleration)")
			requestLocationUpdate()
		} else if (isCrashCandidate && now - crashDetectedTime > 5000) {
			isCrashCandidate = false
		}
	}

	private fun requestLocationUpdate() {
		try {
			// lastLocation returns a cached fix, which may predate the spike; Location.getSpeed
			// gives 0 when the fix carries no speed.
			fusedLocationClient.lastLocation.addOnSuccessListener { location ->
				location?.let {
					val speed = it.speed // in m/s
					// The first fix only records a baseline, because no earlier speed exists to
					// compare with.
					if (isCrashCandidate && lastLocation != null) {
						val speedDrop = lastSpeed - speed
						if (speedDrop > SPEED_DROP_THRESHOLD) {
							Log.d("CrashDetectionService", "Crash confirmed by speed drop!")
							triggerCrashAlert()
							isCrashCandidate = false
						}
					}
					lastSpeed = speed
					lastLocation = it
				}
			}
		} catch (e: SecurityException) {
			Log.e("CrashDetectionService", "Location permission missing: ${e.message}")
		}
	}

	/**
	 * Passes acknowledge and dismiss intents from NotificationUtils as the notification's two
	 * actions.
	 */
	private fun triggerCrashAlert() {
		NotificationUtils.showActionNotification(
			this,
			"Possible Crash Detected!",
			"We detected a potential crash. Please confirm your safety.",
			NotificationUtils.getAcknowledgeIntent(this),
			NotificationUtils.getDismissIntent(this),
			1
		)
	}

	/**
	 * Accuracy changes are ignored; only readings matter.
	 */
	override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

	private fun acquireWakeLock() {
		val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CrashDetectionService::Wakelock")
		// Held with no timeout, so only releaseWakeLock in onDestroy ends it.
		wakeLock?.acquire()
	}

	private fun releaseWakeLock() {
		wakeLock?.release()
		wakeLock = null
	}

	/**
	 * Foregrounds the service with a low-priority notification on the same channel as the audio
	 * recorder's notification.
	 */
	private fun startForegroundNotification() {
		val notification = NotificationCompat.Builder(this, "emergency_notifications")
			.setContentTitle("Crash Detection Active")
			.setContentText("Monitoring for crashes...")
			.setSmallIcon(R.drawable.ic_notification)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.build()
		startForeground(2026, notification)
	}
}
