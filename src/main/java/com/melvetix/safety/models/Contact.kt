/*
 * Defines the Room entity for one contact belonging to a subscriber, classified by user type and
 * group qualification.
 */
package com.melvetix.safety.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The contactId property is stored in a column named id, so raw queries must use id.
 */
@Entity(tableName = "contacts")
data class Contact(
    @PrimaryKey @ColumnInfo(name = "id") val contactId: String,
    val subscriberId: String,
    val email: String,
    val name: String,
    val phoneNumber: String,
    val userType: UserType,
    val groupQualification: GroupQualification,
    val profileImageUrl: String? = null,
    val isActive: Boolean = true,
    val order: Int = 0,
    val isPrimaryContact: Boolean = false
)
