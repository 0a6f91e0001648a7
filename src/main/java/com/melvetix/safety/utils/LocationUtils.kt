/*
 * Location helpers that keep a destination in memory, measure distances, get a single location fix
 * from the fused provider, check whether location providers are on, and build a rough walking
 * route. calculateRoute gets its distance from calculateDistance and its points from
 * generateSimplifiedRoute. It then estimates travel time from a fixed walking speed. The
 * destination lives only in this object's fields, so it is lost when the process ends.
 */
package com.melvetix.safety.utils

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

object LocationUtils {
    private const val TAG = "LocationUtils"
    /**
     * Both coordinates stay null until setDestination is called, so getDestination returns (null,
     * null) before then.
     */
    private var destinationLatitude: Double? = null
    private var destinationLongitude: Double? = null

    /**
     * Stores the destination coordinates.
     */
    fun setDestination(latitude: Double, longitude: Double) {
        destinationLatitude = latitude
        destinationLongitude = longitude
        Log.d(TAG, "Destination set to: $latitude, $longitude")
    }

    /**
     * Retrieves current destination.
     */
    fun getDestination(): Pair<Double?, Double?> {
        return Pair(destinationLatitude, destinationLongitude)
    }

    /**
     * Returns the distance in meters between two coordinates.
     */
    fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val results = FloatArray(1)
        // With a one-element array, distanceBetween writes only the distance in meters into
        // results[0].
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        return results[0]
    }

    /**
     * Requests a single location fix and delivers the first location received to the callback.
     */
    fun requestSingleLocationUpdate(context: Context, callback: (Location) -> Unit) {
        val fusedLocationClient: FusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(context)

        // On API 31 and above the Builder is used; older versions set the same priority and a
        // single update on the object returned by create.
        val locationRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 10000L is the update interval in milliseconds, and setMaxUpdates(1) limits the
            // request to one delivery.
            LocationRequest.Builder(10000L)
                .setWaitForAccurateLocation(true)
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdates(1)
                .build()
        } else {
            LocationRequest.create().apply {
                priority = Priority.PRIORITY_HIGH_ACCURACY
                numUpdates = 1
            }
        }

        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                val location = locationResult.lastLocation
                if (location != null) {
                    callback(location)
                    // The request is removed only after a non-null location arrives; a result with
                    // no location keeps the request active.
                    fusedLocationClient.removeLocationUpdates(this)
                }
            }
        }

        try {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )

            // Also deliver the cached last location if one is available
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    callback(location)
                    fusedLocationClient.removeLocationUpdates(locationCallback)
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Location permission missing: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Error getting location: ${e.message}")
        }
    }

    /**
     * Checks whether the GPS or network location provider is turned on.
     */
    fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Returns true if either provider is on; for example, GPS off with network on still gives
        // true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * distanceMeters is the straight-line distance, durationSeconds is the walking estimate,
     * estimatedArrivalTime is in epoch milliseconds, and points is the drawable path.
     */
    data class RouteInfo(
        val distanceMeters: Float,
        val durationSeconds: Int,
        val estimatedArrivalTime: Long,
        val points: List<RoutePoint>
    )

    data class RoutePoint(
        val latitude: Double,
        val longitude: Double
    )

    /**
     * Generates a simplified straight-line route between two points for display purposes.
     */
    suspend fun calculateRoute(
        currentLocation: Location,
        destLat: Double,
        destLng: Double
    ): RouteInfo {
        // Calculate straight-line distance
        val distanceMeters = calculateDistance(
            currentLocation.latitude,
            currentLocation.longitude,
            destLat,
            destLng
        )

        // Estimate duration based on average walking speed (1.4 m/s)
        val durationSeconds = (distanceMeters / 1.4).toInt()
        /**
         * Example: 1400 m / 1.4 gives 1000 s, so the ETA is now + 1,000,000 ms. toInt truncates,
         * so 100 m gives 71.43, which becomes 71 s.
         */
        val estimatedArrivalTime = System.currentTimeMillis() + (durationSeconds * 1000L)

        val points = generateSimplifiedRoute(currentLocation, destLat, destLng)

        return RouteInfo(
            distanceMeters = distanceMeters,
            durationSeconds = durationSeconds,
            estimatedArrivalTime = estimatedArrivalTime,
            points = points
        )
    }

    private fun generateSimplifiedRoute(
        start: Location,
        endLat: Double,
        endLng: Double
    ): List<RoutePoint> {
        // Simple linear interpolation for route points
        val points = mutableListOf<RoutePoint>()
        // The route always has 11 points: the start, 9 intermediate points, and the end.
        points.add(RoutePoint(start.latitude, start.longitude))

        // Add intermediate points
        val numPoints = 10
        for (i in 1 until numPoints) {
            // The ratio runs from 0.1 to 0.9; for latitude 0 to 1 the points fall at 0.1, 0.2 and
            // so on up to 0.9.
            val ratio = i.toDouble() / numPoints
            // This interpolates linearly in degrees, which gives a straight line on the
            // latitude/longitude grid rather than a walked path.
            val lat = start.latitude + (endLat - start.latitude) * ratio
            val lng = start.longitude + (endLng - start.longitude) * ratio
            points.add(RoutePoint(lat, lng))
        }

        points.add(RoutePoint(endLat, endLng))
        return points
    }
}
