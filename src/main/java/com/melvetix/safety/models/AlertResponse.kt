package com.melvetix.safety.models

import java.util.Date

/**
 * Defaults to PENDING with timestamps, location and distance all null; nothing here ties status to
 * which timestamps are filled.
 */
data class AlertResponse(
    val responseId: String,
    val alertId: String,                      // Alert this response belongs to
    val receiverId: String,                   // User who responded
    val status: ResponseStatus = ResponseStatus.PENDING,
    val responseTimestamp: Date? = null,
    val estimatedArrivalTime: Date? = null,
    val arrivalTimestamp: Date? = null,
    val currentLatitude: Double? = null, // Current location
    val currentLongitude: Double? = null,
    val distanceFromSender: Float? = null,
    val note: String? = null                  // Optional note
)
