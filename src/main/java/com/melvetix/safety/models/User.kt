package com.melvetix.safety.models

import java.util.Date

/**
 * lastActivityTimestamp defaults to the moment each instance is constructed.
 */
data class User(
    val userId: String,
    val email: String,
    val name: String,
    val phoneNumber: String,
    val userType: UserType,
    val profileImageUrl: String? = null,
    val lastActivityTimestamp: Date = Date(),
    val isActive: Boolean = true
)
