/*
 * Runs as a foreground service that asks the fused location provider for high-accuracy fixes and
 * publishes each fix to the shared lastLocation flow. Start intents choose the mode: the emergency
 * and normal actions flip emergencyMode. Every start then calls requestLocationUpdates, which
 * subscribes again only when the wanted interval differs from activeInterval. Because lastLocation
 * lives in the companion, readers need no binding, and the last value remains after the service is
 * destroyed.
 */
package com.melvetix.safety.services

import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.melvetix.safety.R
import com.melvetix.safety.utils.Config
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Foreground service that keeps the latest location fix in lastLocation, updating every 60 s, or
 * every 10 s in emergency mode.
 */
class LocationTrackingService : Service() {

    companion object {
        private const val TAG = "LocationTrackingService"
        private const val NOTIFICATION_ID = 2025

        const val ACTION_START_LOCATION_SERVICE = "com.melvetix.safety.START_LOCATION_SERVICE"
        const val ACTION_SET_NORMAL_MODE = "com.melvetix.safety.SET_NORMAL_MODE"
        const val ACTION_SET_EMERGENCY_MODE = "com.melvetix.safety.SET_EMERGENCY_MODE"

        const val NORMAL_UPDATE_INTERVAL = 60000L     // 60 seconds
        const val EMERGENCY_UPDATE_INTERVAL = 10000L  // 10 seconds

        /** The latest fix, null before the first one. */
        val lastLocation = MutableStateFlow<Location?>(null)
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var emergencyMode = false
    /** The interval the current updates run at, 0 before they start. */
    private var activeInterval = 0L

    /**
     * Runs on the main looper passed in requestLocationUpdates. A result without a fix leaves the
     * previous value in place.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            locationResult.lastLocation?.let { lastLocation.value = it }
        }
    }

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        startForegroundNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_LOCATION_SERVICE, or no action, keeps the current mode.
        when (intent?.action) {
            ACTION_SET_EMERGENCY_MODE -> emergencyMode = true
            ACTION_SET_NORMAL_MODE -> emergencyMode = false
        }
        requestLocationUpdates()
        return START_STICKY
    }

    private fun requestLocationUpdates() {
        val interval = if (emergencyMode) EMERGENCY_UPDATE_INTERVAL else NORMAL_UPDATE_INTERVAL
        // Skips a request that would change nothing. A normal start compares 60000 with 0 and
        // subscribes. A second normal start compares 60000 with 60000 and returns.
        // SET_EMERGENCY_MODE then gives 10000 and subscribes again.
        if (interval == activeInterval) return
        val request = LocationRequest.Builder(interval)
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .build()
        try {
            // A new request made with the same callback replaces the earlier one in the fused
            // provider, so switching modes does not stack subscriptions.
            fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            // Set only after the call succeeds. On SecurityException it keeps its old value, so
            // the next start command tries again.
            activeInterval = interval
            Log.d(TAG, "Location updates every ${interval / 1000} s")
        } catch (e: SecurityException) {
            Log.e(TAG, "Location permission missing: ${e.message}")
        }
    }

    override fun onDestroy() {
        // Removing by callback stops every request that was made with it.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startForegroundNotification() {
        val notification = NotificationCompat.Builder(this, Config.NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Location Tracking Active")
            .setContentText("Sharing your location for your safety")
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }
}
