package com.melvetix.safety.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import java.util.Date
import java.util.UUID

/**
 * Location history model for user location data
 */
@Entity(tableName = "location_history")
data class LocationHistory(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val userId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float?,
    val altitude: Double?,
    val speed: Float?,
    val bearing: Float?,
    val provider: String?,
    val timestamp: Date = Date(),
    @ColumnInfo(name = "isEmergencyLocation") val isEmergencyMode: Boolean = false,
    val alertId: String? = null // Reference to the alert
)
