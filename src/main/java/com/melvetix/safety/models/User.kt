/*
 * Holds one user as a Room row in the users table, with userId stored as the id column primary
 * key.
 */
package com.melvetix.safety.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import java.util.Date

/**
 * Date() sets lastActivityTimestamp to when this object is constructed, not when it is saved.
 */
@Entity(tableName = "users")
data class User(
    @PrimaryKey @ColumnInfo(name = "id") val userId: String,
    val email: String,
    val name: String,
    val phoneNumber: String,
    val userType: UserType,
    val profileImageUrl: String? = null,
    val lastActivityTimestamp: Date = Date(),
    val isActive: Boolean = true
)
