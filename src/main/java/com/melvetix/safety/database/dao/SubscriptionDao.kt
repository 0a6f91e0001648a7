/*
 * Room access to subscriptions, where each row has a subscriberId, an isActive flag and an
 * endDate. Expiry is handled as a pair of queries. getExpiredSubscriptions lists active rows whose
 * endDate has passed, and deactivateExpiredSubscriptions clears the flag under the same condition.
 * Given the same currentDate, the two queries hit the same rows if nothing changes in between.
 */
package com.melvetix.safety.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.melvetix.safety.models.PlanType
import com.melvetix.safety.models.Subscription

import java.util.Date

@Dao
interface SubscriptionDao {
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(subscription: Subscription)
    
    @Update
    suspend fun update(subscription: Subscription)
    
    @Delete
    suspend fun delete(subscription: Subscription)
    
    @Query("SELECT * FROM subscriptions WHERE id = :subscriptionId LIMIT 1")
    fun getSubscriptionById(subscriptionId: String): LiveData<Subscription?>
    
    /**
     * If a subscriber has several active rows, the one that ends latest is returned.
     */
    @Query("SELECT * FROM subscriptions WHERE subscriberId = :subscriberId AND isActive = 1 ORDER BY endDate DESC LIMIT 1")
    fun getActiveSubscriptionByUserId(subscriberId: String): LiveData<Subscription?>
    
    @Query("SELECT * FROM subscriptions WHERE subscriberId = :subscriberId AND isActive = 1 ORDER BY endDate DESC LIMIT 1")
    suspend fun getActiveSubscriptionByUserIdSync(subscriberId: String): Subscription?
    
    @Query("SELECT * FROM subscriptions WHERE isActive = 1 AND endDate <= :currentDate")
    suspend fun getExpiredSubscriptions(currentDate: Date): List<Subscription>
    
    /**
     * An endDate equal to currentDate counts as expired. The query returns the number of rows it
     * deactivated.
     */
    @Query("UPDATE subscriptions SET isActive = 0 WHERE isActive = 1 AND endDate <= :currentDate")
    suspend fun deactivateExpiredSubscriptions(currentDate: Date): Int
    
    /**
     * The result includes inactive subscriptions as well.
     */
    @Query("SELECT * FROM subscriptions WHERE planType = :planType")
    fun getSubscriptionsByPlanType(planType: PlanType): LiveData<List<Subscription>>
}
