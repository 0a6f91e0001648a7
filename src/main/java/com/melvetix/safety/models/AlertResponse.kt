/*
 * Room row in alert_responses recording one receiver's reply to an alert, linked by alertId, with
 * response status, timing and the receiver's position.
 */
package com.melvetix.safety.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import java.util.Date

/**
 * Several properties map to differently named columns, such as status to responseStatus and
 * currentLatitude to receiverLatitude, so SQL queries must use the column names; every field
 * except responseId, alertId and receiverId has a default.
 */
@Entity(tableName = "alert_responses")
data class AlertResponse(
    @PrimaryKey @ColumnInfo(name = "id") val responseId: String,
    val alertId: String,                      // Alert this response belongs to
    val receiverId: String,                   // User who responded
    @ColumnInfo(name = "responseStatus") val status: ResponseStatus = ResponseStatus.PENDING,
    @ColumnInfo(name = "timestamp") val responseTimestamp: Date? = null,
    val estimatedArrivalTime: Date? = null,
    val arrivalTimestamp: Date? = null,
    @ColumnInfo(name = "receiverLatitude") val currentLatitude: Double? = null, // Current location
    @ColumnInfo(name = "receiverLongitude") val currentLongitude: Double? = null,
    @ColumnInfo(name = "distanceFromAlert") val distanceFromSender: Float? = null,
    val markedAsArrived: Boolean = false,
    val note: String? = null                  // Optional note
)
