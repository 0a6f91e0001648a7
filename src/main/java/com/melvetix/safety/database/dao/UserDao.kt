/*
 * Room access to the users table. An insert replaces any user with the same id. Single lookups
 * come as LiveData or as a suspend snapshot, and the type queries list or count the users of one
 * UserType.
 */
package com.melvetix.safety.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.melvetix.safety.models.User
import com.melvetix.safety.models.UserType

@Dao
interface UserDao {
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(user: User)
    
    @Update
    suspend fun update(user: User)
    
    @Delete
    suspend fun delete(user: User)
    
    @Query("SELECT * FROM users WHERE id = :userId LIMIT 1")
    fun getUserById(userId: String): LiveData<User?>
    
    /**
     * Returns null when no user has this id.
     */
    @Query("SELECT * FROM users WHERE id = :userId LIMIT 1")
    suspend fun getUserByIdSync(userId: String): User?
    
    @Query("SELECT * FROM users ORDER BY name ASC")
    fun getAllUsers(): LiveData<List<User>>
    
    /**
     * No ORDER BY, so the order of the rows is left to SQLite.
     */
    @Query("SELECT * FROM users WHERE userType = :userType")
    fun getUsersByType(userType: UserType): LiveData<List<User>>
    
    /**
     * Returns 0 when no user has the type.
     */
    @Query("SELECT COUNT(*) FROM users WHERE userType = :userType")
    suspend fun getUserCountByType(userType: UserType): Int
}
