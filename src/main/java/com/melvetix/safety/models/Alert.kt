package com.melvetix.safety.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import java.util.Date

/**
 * createdAt and updatedAt each call Date() separately, so their defaults may differ slightly;
 * copy() keeps both unless they are passed.
 */
@Entity(tableName = "alerts")
data class Alert(
    @PrimaryKey @ColumnInfo(name = "id") val alertId: String,
    val senderId: String,                     // User ID of sender
    val emergencyType: EmergencyType,
    val customMessage: String? = null,        // Optional custom message
    @ColumnInfo(name = "lastLatitude") val latitude: Double? = null,             // Sender location latitude
    @ColumnInfo(name = "lastLongitude") val longitude: Double? = null,            // Sender location longitude
    @ColumnInfo(name = "locationAccuracy") val accuracy: Float? = null,              // Location accuracy
    val createdAt: Date = Date(),             // When alert was created
    @ColumnInfo(name = "timestamp") val updatedAt: Date = Date(),             // When alert was last updated
    val status: AlertStatus = AlertStatus.CREATED,
    val isActive: Boolean = true
)
