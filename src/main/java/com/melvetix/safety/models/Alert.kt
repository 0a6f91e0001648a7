package com.melvetix.safety.models

import java.util.Date

/**
 * createdAt and updatedAt each call Date() separately, so their defaults may differ slightly;
 * copy() keeps both unless they are passed.
 */
data class Alert(
    val alertId: String,
    val senderId: String,                     // User ID of sender
    val emergencyType: EmergencyType,
    val customMessage: String? = null,        // Optional custom message
    val latitude: Double? = null,             // Sender location latitude
    val longitude: Double? = null,            // Sender location longitude
    val accuracy: Float? = null,              // Location accuracy
    val createdAt: Date = Date(),             // When alert was created
    val updatedAt: Date = Date(),             // When alert was last updated
    val status: AlertStatus = AlertStatus.CREATED,
    val isActive: Boolean = true
)
