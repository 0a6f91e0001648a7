package com.melvetix.safety.api

/**
 * Data class representing a responder in the emergency response system.
 */
data class ResponderData(
    val id: Long,
    val name: String,
    val phoneNumber: String?,
    val status: String,
    val eta: Int? = null,
    val lastLocation: LocationData? = null
)
