/*
 * Holds an emergency alarm payload with coordinates stored as strings and a priority that defaults
 * to "high".
 */
package com.melvetix.safety.api

import com.melvetix.safety.models.EmergencyType

/**
 * Data class representing the emergency request sent to the server.
 */
data class EmergencyRequest(
    val userId: Long,
    val alarmType: String,
    val alarmPriority: String = "high",
    val alarmMessage: String?,
    val lat: String?,
    val lon: String?
) {
    /**
     * The factory is the only builder here that turns an enum and numeric coordinates into the
     * request.
     */
    companion object {
        /**
         * Creates an EmergencyRequest from an EmergencyType
         */
        fun fromEmergencyType(
            userId: Long,
            type: EmergencyType,
            latitude: Double,
            longitude: Double,
            message: String? = null
        ): EmergencyRequest {
            // Priority keeps its default. The type becomes its lowercased enum name (FOO_BAR gives
            // foo_bar), and each Double is turned into text by toString.
            return EmergencyRequest(
                userId = userId,
                alarmType = type.name.lowercase(),
                alarmMessage = message,
                lat = latitude.toString(),
                lon = longitude.toString()
            )
        }
    }
}
