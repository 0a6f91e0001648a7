/*
 * Holds location updates in pending_location_updates as a queue. getAllPendingUpdates returns them
 * oldest first, and deleteById removes one row by its Long key.
 */
package com.melvetix.safety.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.melvetix.safety.database.entities.PendingLocationUpdate

@Dao
interface PendingLocationUpdateDao {
    
    /**
     * A plain Insert throws on a primary-key clash. It returns the new rowid.
     */
    @Insert
    suspend fun insert(update: PendingLocationUpdate): Long
    
    @Update
    suspend fun update(update: PendingLocationUpdate)
    
    @Delete
    suspend fun delete(update: PendingLocationUpdate)
    
    @Query("SELECT * FROM pending_location_updates ORDER BY timestamp ASC")
    suspend fun getAllPendingUpdates(): List<PendingLocationUpdate>
    
    @Query("DELETE FROM pending_location_updates WHERE id = :id")
    suspend fun deleteById(id: Long)
}
