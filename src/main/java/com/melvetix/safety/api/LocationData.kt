package com.melvetix.safety.api

/**
 * Data class representing location information.
 */
data class LocationData(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float? = null,
    val timestamp: String? = null
)
