/*
 * Room row for one location fix stored locally for later syncing, starting with sync status
 * PENDING and zero attempts.
 */
package com.melvetix.safety.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only latitude, longitude and accuracy must be supplied; an id of 0 lets Room assign the key on
 * insert.
 */
@Entity(tableName = "pending_location_updates")
data class PendingLocationUpdate(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val userId: String = "",
    val alertId: String = "",
    val responseId: String = "",
    val alertLogId: String = "",
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val mobilityStatus: String = "stationary",
    val syncStatus: String = "PENDING",
    val timestamp: Long = System.currentTimeMillis(),
    val attempts: Int = 0
)
