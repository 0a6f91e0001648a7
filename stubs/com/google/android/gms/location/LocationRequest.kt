/*
 * Stand-in for Google Play services' LocationRequest, Priority and LocationSettingsRequest
 * (com.google.android.gms.location): only the members the app calls. See LocationServices.kt.
 */
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor() {
    /** Milliseconds between updates, as LocationManager's minimum time. */
    var interval = 60 * 60 * 1000L
    /** LocationManager has no fastest rate, so this is only kept. */
    var fastestInterval = 10 * 60 * 1000L
    var priority = Priority.PRIORITY_HIGH_ACCURACY
    var numUpdates = Int.MAX_VALUE

    class Builder(intervalMillis: Long) {
        private val request = LocationRequest().apply {
            interval = intervalMillis
            fastestInterval = intervalMillis
        }

        fun setMinUpdateIntervalMillis(millis: Long) = apply { request.fastestInterval = millis }

        fun setPriority(priority: Int) = apply { request.priority = priority }

        /** Fixes are handed on as the providers give them, so there is nothing to wait for. */
        fun setWaitForAccurateLocation(@Suppress("UNUSED_PARAMETER") wait: Boolean) = this

        fun setMaxUpdates(maxUpdates: Int) = apply { request.numUpdates = maxUpdates }

        fun build() = request
    }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY

        @JvmStatic
        fun create() = LocationRequest()
    }
}

class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }

        /** The location settings screen is the only resolution, and it is always offered. */
        fun setAlwaysShow(@Suppress("UNUSED_PARAMETER") show: Boolean) = this

        fun build() = LocationSettingsRequest(requests.toList())
    }
}
