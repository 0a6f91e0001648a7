/*
 * Enumerates seven emergency categories, from GENERAL through GUARD.
 */
package com.melvetix.safety.models

enum class EmergencyType {
    GENERAL,
    FIRE,
    POLICE,
    AMBULANCE,
    DOCTOR,
    DETAINED,
    GUARD
}
