/*
 * Runs a WorkManager coroutine worker that promotes itself to a foreground service, subscribes to
 * fused location updates and forwards each fix to the emergency API. doWork reads its input data
 * into fields, shows the notification, registers the callback, then suspends until the work is
 * cancelled, when the finally block unregisters that callback. Each fix arrives on the main looper
 * and is labelled moving or stationary. It is then posted from a new IO coroutine as a responder
 * update or a sender update. A failed post is written to the local pending table using the ids
 * held in the fields.
 */
package com.melvetix.safety.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.melvetix.safety.api.EmergencyApiService
import com.melvetix.safety.api.models.LocationUpdateRequest
import com.melvetix.safety.database.AppDatabase
import com.melvetix.safety.database.entities.PendingLocationUpdate
import com.melvetix.safety.utils.PreferenceHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocationUpdateWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val TAG = "LocationUpdateWorker"
    private val apiService = EmergencyApiService.create()
    private val preferenceHelper = PreferenceHelper(context)
    /**
     * Assigned in doWork before startLocationUpdates runs, since the request needs it.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Assigned inside startLocationUpdates; the finally block in doWork reads it, so the order of
     * those calls must stay.
     */
    private lateinit var locationCallback: LocationCallback
    private val db = AppDatabase.getInstance(context)

    // Tracking variables
    private var job: Job? = null
    /**
     * These four are written once at the start of doWork and then read from the location callback,
     * the IO coroutines and saveForLaterSync.
     */
    private var emergencyMode = false
    private var alertLogId = 0L
    private var responseId = 0L
    private var isResponder = false

    // Update frequency in milliseconds
    private val EMERGENCY_UPDATE_INTERVAL = 10000L  // 10 seconds
    /**
     * Paired with the fastest intervals in startLocationUpdates: 10 s wanted and 5 s at most in
     * emergency mode, 60 s and 30 s otherwise.
     */
    private val NORMAL_UPDATE_INTERVAL = 60000L     // 60 seconds

    override suspend fun doWork(): Result {
        // Get parameters
        emergencyMode = inputData.getBoolean("emergency_mode", false)
        // A missing key reads as 0, and a 0 id never reaches the API in handleNewLocation.
        alertLogId = inputData.getLong("log_id", 0)
        responseId = inputData.getLong("response_id", 0)
        // Only response_id decides the role; log_id is ignored for routing once response_id is
        // positive.
        isResponder = responseId > 0

        // Runs as a foreground service, so the system does not stop long emergency tracking
        setForeground(getForegroundInfo())

        // Initialize location client
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

        // Start location updates
        startLocationUpdates()

        // Keep worker alive while there's an active emergency
        try {
            withContext(Dispatchers.IO) {
                // The loop ends only through cancellation. delay then throws
                // CancellationException, which runs the finally block before the exception leaves
                // doWork.
                while (isActive) {
                    delay(60000) // Check every minute
                }
            }
        } finally {
            // A cancelled or stopped worker stops its location updates
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }

        return Result.success()
    }

    private fun startLocationUpdates() {
        // Both branches ask for the same high-accuracy intervals. Only the Builder path, on API 31
        // and later, also sets the wait-for-accurate-location flag.
        val locationRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LocationRequest.Builder(
                if (emergencyMode) EMERGENCY_UPDATE_INTERVAL else NORMAL_UPDATE_INTERVAL
            ).apply {
                setMinUpdateIntervalMillis(if (emergencyMode) 5000L else 30000L)
                setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                setWaitForAccurateLocation(true)
            }.build()
        } else {
            LocationRequest.create().apply {
                interval = if (emergencyMode) EMERGENCY_UPDATE_INTERVAL else NORMAL_UPDATE_INTERVAL
                fastestInterval = if (emergencyMode) 5000L else 30000L
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }
        }

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // A result with no last location is dropped without any upload or local save.
                val location = locationResult.lastLocation ?: return
                handleNewLocation(location)
            }
        }

        // Request location updates
        try {
            // With the main looper, onLocationResult and handleNewLocation run on the main thread,
            // so the network work is moved to a separate IO coroutine.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                context.mainLooper
            )
        } catch (e: SecurityException) {
            // After this no updates are registered, but doWork still stays suspended until the
            // work is cancelled.
            Log.e(TAG, "Location permission missing: ${e.message}")
        }
    }

    private fun handleNewLocation(location: Location) {
        // Computed for every fix, but only the responder path sends it.
        val mobilityStatus = calculateMobilityStatus(location)

        // Launch in a new IO coroutine scope
        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                // The responder path wins when both ids are set. When response_id and log_id are
                // both 0 the fix is neither sent nor saved.
                if (isResponder && responseId > 0) {
                    // Update responder location
                    updateResponderLocation(responseId, location, mobilityStatus)
                } else if (alertLogId > 0) {
                    // Update sender location
                    updateSenderLocation(alertLogId, location)
                }
            } catch (e: Exception) {
                // The failed call has already stored the fix for later sync; only log here.
                Log.e(TAG, "Error updating location: ${e.message}")
            }
        }
    }

    private suspend fun updateResponderLocation(responseId: Long, location: Location, mobilityStatus: String?) {
        try {
            // Sends the response id with alertLogId 0, so the server side can tell responder fixes
            // from sender fixes.
            val request = LocationUpdateRequest(
                responseLogId = responseId,
                alertLogId = 0L,
                latitude = location.latitude.toString(),
                longitude = location.longitude.toString(),
                mobilityStatus = mobilityStatus
            )

            val response = apiService.updateLocation(request)

            // A non-2xx reply is saved for later but does not throw, so nothing is logged for it
            // in handleNewLocation.
            if (!response.isSuccessful) {
                // API call failed, save locally
                saveForLaterSync(location, mobilityStatus)
            }
        } catch (e: Exception) {
            // Request failed, save locally
            saveForLaterSync(location, mobilityStatus)
            // Rethrown after the save so the catch in handleNewLocation logs the message.
            throw e
        }
    }

    private suspend fun updateSenderLocation(alertLogId: Long, location: Location) {
        try {
            // Carries no mobilityStatus, so saved sender rows always fall back to "stationary".
            val request = LocationUpdateRequest(
                responseLogId = 0L,
                alertLogId = alertLogId,
                latitude = location.latitude.toString(),
                longitude = location.longitude.toString()
            )

            val response = apiService.updateLocation(request)

            if (!response.isSuccessful) {
                // API call failed, save locally
                saveForLaterSync(location, null)
            }
        } catch (e: Exception) {
            // Request failed, save locally
            saveForLaterSync(location, null)
            throw e
        }
    }

    /**
     * The ids come from the worker fields rather than the caller's arguments and are stored as
     * strings. A sender row therefore has responseId "0", and a responder row gets whatever log_id
     * was passed, 0 by default.
     */
    private suspend fun saveForLaterSync(location: Location, mobilityStatus: String?) {
        // Stores the location update in pending_location_updates for a later sync

        val pendingUpdate = PendingLocationUpdate(
            0L,
            responseId = responseId.toString(),
            alertLogId = alertLogId.toString(),
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy,
            mobilityStatus = mobilityStatus ?: "stationary",
            syncStatus = "PENDING",
            timestamp = System.currentTimeMillis()
        )

        db.pendingLocationUpdateDao().insert(pendingUpdate)
        Log.d(TAG, "Saved location update to local database: $pendingUpdate")
    }

    /**
     * Android reports a speed of 0.0 when the fix has none, so such fixes count as stationary. For
     * example, 0.3 m/s gives "stationary" and 1.2 m/s gives "moving".
     */
    private fun calculateMobilityStatus(location: Location): String {
        // Simple estimation of mobility based on speed
        val isMoving = location.speed > 0.5f // More than 0.5 m/s is considered moving
        return if (isMoving) "moving" else "stationary"
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26; on older versions the channel id given to the builder
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "location_channel",
                "Location Updates",
                NotificationManager.IMPORTANCE_LOW
            )
            // Calling this again with the same id does not create a second channel, so repeated
            // calls to getForegroundInfo add no channels.
            notificationManager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(applicationContext, "location_channel")
            .setContentTitle("Location Updates")
            .setContentText("Updating your location during emergency")
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setOngoing(true)
            .build()

        // A fixed id makes repeated calls replace one notification rather than stack new ones.
        // The location type lets the foreground worker keep receiving fixes (API 29+).
        return ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    }

    companion object {
        private const val NOTIFICATION_ID = 12345
        const val LOCATION_WORKER_TAG = "emergency_location_worker"
    }
}
