/*
 * Room access to the alerts table. Writes are suspend functions. Most reads return LiveData that
 * emits again when the table changes, and the Sync variants return one snapshot to coroutine
 * callers. Every list query orders newest first by timestamp, and the single-column updates find
 * their row by id.
 */
package com.melvetix.safety.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.melvetix.safety.models.Alert
import com.melvetix.safety.models.AlertStatus
import com.melvetix.safety.models.EmergencyType

import java.util.Date

@Dao
interface AlertDao {
    
    /**
     * REPLACE deletes any row with the same primary key and then inserts the new one. The returned
     * Long is the SQLite rowid, not the alert's String id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(alert: Alert): Long
    
    @Update
    suspend fun update(alert: Alert)
    
    @Delete
    suspend fun delete(alert: Alert)
    
    /**
     * The LiveData emits null while no alert has this id.
     */
    @Query("SELECT * FROM alerts WHERE id = :alertId LIMIT 1")
    fun getAlertById(alertId: String): LiveData<Alert?>
    
    @Query("SELECT * FROM alerts WHERE id = :alertId LIMIT 1")
    suspend fun getAlertByIdSync(alertId: String): Alert?
    
    /**
     * Most recent alert whose status is not one of the final statuses (Resolved/Cancelled).
     */
    @Query("SELECT * FROM alerts WHERE status NOT IN (:finalStatuses) ORDER BY timestamp DESC LIMIT 1")
    suspend fun getMostRecentActiveAlert(finalStatuses: List<AlertStatus> = listOf(AlertStatus.RESOLVED, AlertStatus.CANCELLED)): Alert?
    
    @Query("SELECT * FROM alerts WHERE senderId = :senderId AND status NOT IN ('RESOLVED', 'CANCELLED') ORDER BY timestamp DESC")
    fun getActiveAlertsBySender(senderId: String): LiveData<List<Alert>>
    
    @Query("SELECT * FROM alerts WHERE status = :status ORDER BY timestamp DESC")
    fun getAlertsByStatus(status: AlertStatus): LiveData<List<Alert>>
    
    @Query("SELECT * FROM alerts WHERE emergencyType = :emergencyType ORDER BY timestamp DESC")
    fun getAlertsByEmergencyType(emergencyType: EmergencyType): LiveData<List<Alert>>
    
    /**
     * DateConverter turns fromDate into milliseconds, so the bound is inclusive to the
     * millisecond.
     */
    @Query("SELECT * FROM alerts WHERE timestamp >= :fromDate ORDER BY timestamp DESC")
    fun getAlertsAfterDate(fromDate: Date): LiveData<List<Alert>>
    
    /**
     * Also overwrites timestamp with the update time, so a status change moves the alert to the
     * top of the timestamp-ordered queries. An unknown id changes no rows and raises no error.
     */
    @Query("UPDATE alerts SET status = :status, timestamp = :updateTime WHERE id = :alertId")
    suspend fun updateAlertStatus(alertId: String, status: AlertStatus, updateTime: Date = Date())
    
    /**
     * Like the status update, this resets timestamp to now. A null accuracy is written as NULL and
     * clears the previous value.
     */
    @Query("UPDATE alerts SET lastLatitude = :latitude, lastLongitude = :longitude, locationAccuracy = :accuracy, timestamp = :updateTime WHERE id = :alertId")
    suspend fun updateAlertLocation(alertId: String, latitude: Double, longitude: Double, accuracy: Float?, updateTime: Date = Date())

    /**
     * Removes alerts that have reached one of the final statuses.
     */
    @Query("DELETE FROM alerts WHERE status IN (:finalStatuses)")
    suspend fun archiveCompletedAlerts(finalStatuses: List<AlertStatus> = listOf(AlertStatus.RESOLVED, AlertStatus.CANCELLED))
}
