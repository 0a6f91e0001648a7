/*
 * Defines the Room entity for a subscriber's plan period, with start and expiry dates and renewal
 * flags.
 */
package com.melvetix.safety.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import java.util.Date

/**
 * Columns are named id and endDate while the properties are subscriptionId and expiryDate, so
 * queries must use the column names.
 */
@Entity(tableName = "subscriptions")
data class Subscription(
    @PrimaryKey @ColumnInfo(name = "id") val subscriptionId: String,
    val subscriberId: String,
    val planType: PlanType,
    val startDate: Date,
    @ColumnInfo(name = "endDate") val expiryDate: Date,
    val isActive: Boolean = true,
    val lastRenewalDate: Date? = null,
    val autoRenew: Boolean = false
)
