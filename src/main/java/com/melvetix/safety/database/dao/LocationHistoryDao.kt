/*
 * Room access to location_history, a log of positions for each userId that can also be tied to an
 * alertId. The latest-first queries serve last-known lookups. The time-range and per-alert queries
 * return rows oldest first, so points can be followed in order. deleteOldLocations trims the log
 * by age.
 */
package com.melvetix.safety.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.melvetix.safety.models.LocationHistory

import java.util.Date

@Dao
interface LocationHistoryDao {
    
    /**
     * A row with an existing id is replaced rather than added twice.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(locationHistory: LocationHistory)
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(locationHistories: List<LocationHistory>)
    
    @Update
    suspend fun update(locationHistory: LocationHistory)
    
    @Delete
    suspend fun delete(locationHistory: LocationHistory)
    
    @Query("SELECT * FROM location_history WHERE id = :id LIMIT 1")
    fun getLocationById(id: String): LiveData<LocationHistory?>
    
    @Query("SELECT * FROM location_history WHERE userId = :userId ORDER BY timestamp DESC")
    fun getLocationHistoryByUserId(userId: String): LiveData<List<LocationHistory>>
    
    /**
     * DESC with LIMIT 1 gives the newest fix. The LiveData emits null until the user has any row.
     */
    @Query("SELECT * FROM location_history WHERE userId = :userId ORDER BY timestamp DESC LIMIT 1")
    fun getLastKnownLocation(userId: String): LiveData<LocationHistory?>
    
    @Query("SELECT * FROM location_history WHERE userId = :userId ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastKnownLocationSync(userId: String): LocationHistory?
    
    @Query("SELECT * FROM location_history WHERE userId = :userId AND timestamp >= :startTime AND timestamp <= :endTime ORDER BY timestamp ASC")
    fun getLocationHistoryBetweenTimes(userId: String, startTime: Date, endTime: Date): LiveData<List<LocationHistory>>
    
    /**
     * Matches Room's storage of true as 1.
     */
    @Query("SELECT * FROM location_history WHERE userId = :userId AND isEmergencyLocation = 1 ORDER BY timestamp DESC")
    fun getEmergencyLocations(userId: String): LiveData<List<LocationHistory>>
    
    /**
     * Ordered oldest first, so the path recorded for an alert reads in the order it was taken.
     */
    @Query("SELECT * FROM location_history WHERE alertId = :alertId ORDER BY timestamp ASC")
    fun getLocationHistoryForAlert(alertId: String): LiveData<List<LocationHistory>>
    
    /**
     * Counts rows at or after since. For example, since set to now minus one hour counts the fixes
     * from the last hour.
     */
    @Query("SELECT COUNT(*) FROM location_history WHERE userId = :userId AND timestamp >= :since")
    suspend fun getLocationCountSince(userId: String, since: Date): Int
    
    /**
     * The comparison is strict, so a row stamped exactly at olderThan is kept. The cutoff applies
     * to all users at once.
     */
    @Query("DELETE FROM location_history WHERE timestamp < :olderThan")
    suspend fun deleteOldLocations(olderThan: Date)
}
