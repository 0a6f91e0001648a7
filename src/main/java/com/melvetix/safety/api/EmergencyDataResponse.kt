/*
 * Wraps a success flag, an optional message and a nullable list of emergencies.
 */
package com.melvetix.safety.api

data class EmergencyDataResponse(
    val success: Boolean,
    val message: String?,
    val emergencies: List<EmergencyData>? = null
)
