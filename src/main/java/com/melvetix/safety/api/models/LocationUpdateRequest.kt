package com.melvetix.safety.api.models

/**
 * Data class for location update request.
 */
data class LocationUpdateRequest(
    val responseLogId: Long = 0L,
    val alertLogId: Long = 0L,
    val latitude: String,
    val longitude: String,
    val mobilityStatus: String? = null
)
