package com.melvetix.safety.models

/**
 * Generated equals compares every field, including order, isActive and profileImageUrl.
 */
data class Contact(
    val contactId: String,
    val subscriberId: String,
    val email: String,
    val name: String,
    val phoneNumber: String,
    val userType: UserType,
    val groupQualification: GroupQualification,
    val profileImageUrl: String? = null,
    val isActive: Boolean = true,
    val order: Int = 0
)
