/*
 * Stand-in for Google Play services' location API (com.google.android.gms.location), which only
 * talks to the Google Play services app. Only the members the app calls, done on the platform's
 * LocationManager. Task and ResolvableApiException come from the served play-services-tasks and
 * play-services-base.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient(context)
}

/**
 * Fuses the GPS and network providers: the freshest last known fix, and updates from both.
 */
@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = ConcurrentHashMap<LocationCallback, LocationListener>()

    /** The newest last known fix of the providers, or null when none has one. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(
            providers().mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        )

    /**
     * Delivers each fix to the callback on the looper, at the request's interval, until removed or
     * until the request's number of updates has arrived. A second request for one callback
     * replaces the first.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void?> {
        removeLocationUpdates(callback)
        var remaining = request.numUpdates
        val listener = LocationListener { location ->
            callback.onLocationResult(LocationResult(listOf(location)))
            if (--remaining <= 0) removeLocationUpdates(callback)
        }
        listeners[callback] = listener
        for (provider in providers()) {
            locationManager.requestLocationUpdates(provider, request.interval, 0f, listener, looper ?: Looper.getMainLooper())
        }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private fun providers() = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { it in locationManager.allProviders }
}

class SettingsClient internal constructor(private val context: Context) {
    /**
     * Succeeds when a location provider is on; else fails with a ResolvableApiException whose
     * resolution opens the system location settings.
     */
    fun checkLocationSettings(@Suppress("UNUSED_PARAMETER") request: LocationSettingsRequest): Task<Void?> {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) {
            return Tasks.forResult(null)
        }
        val settings = PendingIntent.getActivity(
            context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE
        )
        return Tasks.forException(
            ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings))
        )
    }
}
