/*
 * Stand-in for Google Play services' LocationCallback and LocationResult
 * (com.google.android.gms.location). See LocationServices.kt.
 */
package com.google.android.gms.location

import android.location.Location

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}
