/*
 * Holds one emergency with its position, status and timestamps; responders may be null when the
 * reply has none.
 */
package com.melvetix.safety.api

data class EmergencyData(
    val id: Long,
    val alertLogId: Long,
    val userId: Long,
    val emergencyType: String,
    val status: String,
    val latitude: Double,
    val longitude: Double,
    val createdAt: String,
    val updatedAt: String,
    val responders: List<ResponderData>? = null
)
