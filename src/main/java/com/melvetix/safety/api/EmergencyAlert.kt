/*
 * Holds one emergency alert record; lat and lon are nullable, so an alert may carry no position.
 */
package com.melvetix.safety.api

data class EmergencyAlert(
    val logId: Long,
    val parentUserID: Long,
    val alarmPriority: String,
    val alarmType: String,
    val alarmMessage: String,
    val lat: String?,
    val lon: String?,
    val requestDate: String,
    val responseStatus: String,
    val acceptedResponseCount: Int
)
