package com.melvetix.safety.models

import java.util.Date

/**
 * java.util.Date is mutable, and copy() shares the same Date instances.
 */
data class Subscription(
    val subscriptionId: String,
    val subscriberId: String,
    val planType: PlanType,
    val startDate: Date,
    val expiryDate: Date,
    val isActive: Boolean = true,
    val lastRenewalDate: Date? = null,
    val autoRenew: Boolean = false
)
