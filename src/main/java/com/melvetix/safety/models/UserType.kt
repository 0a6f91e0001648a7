package com.melvetix.safety.models

/**
 * Reordering these constants changes their ordinal values.
 */
enum class UserType {
    SUBSCRIBER,  // The person sending the help request
    RECEIVER,    // The person receiving the help request
    DOCTOR,      // Medical professional
    SOLICITOR,   // Legal professional
    GUARD        // Security professional
}
