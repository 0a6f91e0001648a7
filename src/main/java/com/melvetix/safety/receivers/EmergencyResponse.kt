/*
 * Request body a responder posts to answer an alert; only the first three fields are required.
 */
package com.melvetix.safety.receivers

data class EmergencyResponse(
    val responderId: Long,
    val alertId: Long,
    val responseStatus: String,
    val estimatedTimeMin: Int? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val notes: String? = null
)
