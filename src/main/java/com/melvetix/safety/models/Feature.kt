package com.melvetix.safety.models

// Feature enum to define available app features
enum class Feature {
    /**
     * Declaration order fixes ordinals; appending new features keeps existing ordinals unchanged.
     */
    BASIC_CONTACTS,
    ADVANCED_CONTACTS,
    DOCTORS,
    SOLICITORS,
    GUARDS,
    EMERGENCY_BUTTONS,
    VOICE_ACTIVATION,
    LOCATION_SHARING
}
