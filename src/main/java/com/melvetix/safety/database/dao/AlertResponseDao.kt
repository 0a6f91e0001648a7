/*
 * Room access to alert_responses, which holds one receiver's reply to one alert, keyed by alertId
 * and receiverId. Reads come as LiveData and suspend Sync pairs, and the lists for an alert put
 * the nearest receiver first by distanceFromAlert. The targeted update queries change one
 * receiver's status, position, ETA or arrival in place. They match on the alertId and receiverId
 * pair, not on the row id.
 */
package com.melvetix.safety.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.melvetix.safety.models.AlertResponse
import com.melvetix.safety.models.ResponseStatus

import java.util.Date

@Dao
interface AlertResponseDao {
    
    /**
     * On a primary-key clash the old row is deleted and this one is inserted in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(alertResponse: AlertResponse)
    
    @Update
    suspend fun update(alertResponse: AlertResponse)
    
    @Delete
    suspend fun delete(alertResponse: AlertResponse)
    
    @Query("SELECT * FROM alert_responses WHERE id = :responseId LIMIT 1")
    fun getResponseById(responseId: String): LiveData<AlertResponse?>
    
    /**
     * SQLite sorts NULL first in ascending order, so responses with no distanceFromAlert appear
     * before the measured ones.
     */
    @Query("SELECT * FROM alert_responses WHERE alertId = :alertId ORDER BY distanceFromAlert ASC")
    fun getResponsesByAlertId(alertId: String): LiveData<List<AlertResponse>>
    
    @Query("SELECT * FROM alert_responses WHERE alertId = :alertId ORDER BY distanceFromAlert ASC")
    suspend fun getResponsesByAlertIdSync(alertId: String): List<AlertResponse>
    
    /**
     * Nothing here enforces one row per alert and receiver pair. If several exist, LIMIT 1 returns
     * whichever SQLite reads first.
     */
    @Query("SELECT * FROM alert_responses WHERE alertId = :alertId AND receiverId = :receiverId LIMIT 1")
    fun getResponseByAlertAndReceiver(alertId: String, receiverId: String): LiveData<AlertResponse?>
    
    @Query("SELECT * FROM alert_responses WHERE alertId = :alertId AND receiverId = :receiverId LIMIT 1")
    suspend fun getResponseByAlertAndReceiverSync(alertId: String, receiverId: String): AlertResponse?
    
    @Query("SELECT * FROM alert_responses WHERE receiverId = :receiverId ORDER BY timestamp DESC")
    fun getResponsesByReceiverId(receiverId: String): LiveData<List<AlertResponse>>
    
    @Query("SELECT * FROM alert_responses WHERE alertId = :alertId AND responseStatus = :status")
    fun getResponsesByStatus(alertId: String, status: ResponseStatus): LiveData<List<AlertResponse>>
    
    /**
     * COUNT gives 0 when nothing matches, never null.
     */
    @Query("SELECT COUNT(*) FROM alert_responses WHERE alertId = :alertId AND responseStatus = :status")
    suspend fun getResponseCountByStatus(alertId: String, status: ResponseStatus): Int
    
    /**
     * Changes every row for the pair. The default Date() is evaluated at each call, so timestamp
     * records when the update ran.
     */
    @Query("UPDATE alert_responses SET responseStatus = :status, timestamp = :timestamp WHERE alertId = :alertId AND receiverId = :receiverId")
    suspend fun updateResponseStatus(alertId: String, receiverId: String, status: ResponseStatus, timestamp: Date = Date())
    
    /**
     * The caller supplies the distance, and it is not recomputed from the coordinates. Passing
     * null clears it, which moves the row to the front of the distance-ordered lists.
     */
    @Query("UPDATE alert_responses SET receiverLatitude = :latitude, receiverLongitude = :longitude, distanceFromAlert = :distance WHERE alertId = :alertId AND receiverId = :receiverId")
    suspend fun updateReceiverLocation(alertId: String, receiverId: String, latitude: Double, longitude: Double, distance: Float?)
    
    /**
     * Replaces any earlier ETA for the pair.
     */
    @Query("UPDATE alert_responses SET estimatedArrivalTime = :eta WHERE alertId = :alertId AND receiverId = :receiverId")
    suspend fun updateEstimatedArrivalTime(alertId: String, receiverId: String, eta: Date)
    
    /**
     * Writes the status as the literal 'ARRIVED'. That literal must match how ResponseStatus
     * values are stored for getResponsesByStatus to find these rows. Only arrivalTimestamp is set;
     * the row's timestamp column is left as it was.
     */
    @Query("UPDATE alert_responses SET markedAsArrived = 1, arrivalTimestamp = :timestamp, responseStatus = 'ARRIVED' WHERE alertId = :alertId AND receiverId = :receiverId")
    suspend fun markAsArrived(alertId: String, receiverId: String, timestamp: Date = Date())
}
