/*
 * Declares the Room database that holds the app's seven tables and gives out one shared instance
 * through getInstance. Any Date field in these entities is stored through DateConverter as epoch
 * milliseconds. Callers get DAOs from that instance, and Room generates the code behind each DAO
 * interface. The instance is built on the first call, under a lock, from the application context,
 * so a passed-in Activity is not kept alive by the singleton.
 */
package com.melvetix.safety.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.melvetix.safety.database.converters.DateConverter
import com.melvetix.safety.database.dao.AlertDao
import com.melvetix.safety.database.dao.AlertResponseDao
import com.melvetix.safety.database.dao.ContactDao
import com.melvetix.safety.database.dao.LocationHistoryDao
import com.melvetix.safety.database.dao.PendingLocationUpdateDao
import com.melvetix.safety.database.dao.SubscriptionDao
import com.melvetix.safety.database.dao.UserDao
import com.melvetix.safety.database.entities.PendingLocationUpdate
import com.melvetix.safety.models.Alert
import com.melvetix.safety.models.AlertResponse
import com.melvetix.safety.models.Contact
import com.melvetix.safety.models.LocationHistory
import com.melvetix.safety.models.Subscription
import com.melvetix.safety.models.User

/**
 * Version 1 with exportSchema false writes no schema file. Combined with
 * fallbackToDestructiveMigration below, raising the version drops and recreates the tables instead
 * of migrating them, and all stored rows are lost.
 */
@Database(
    entities = [
        User::class, 
        Alert::class, 
        Contact::class, 
        Subscription::class, 
        LocationHistory::class,
        AlertResponse::class,
        PendingLocationUpdate::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(DateConverter::class)
abstract class AppDatabase : RoomDatabase() {
    
    abstract fun userDao(): UserDao
    abstract fun alertDao(): AlertDao
    abstract fun contactDao(): ContactDao
    abstract fun subscriptionDao(): SubscriptionDao
    abstract fun locationHistoryDao(): LocationHistoryDao
    abstract fun alertResponseDao(): AlertResponseDao
    abstract fun pendingLocationUpdateDao(): PendingLocationUpdateDao
    
    companion object {
        /**
         * Volatile makes a write by one thread visible to threads that read outside the lock,
         * which the unlocked first check in getInstance depends on.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null
        
        fun getInstance(context: Context): AppDatabase {
            // The first read skips the lock entirely once an instance exists, so only the first
            // calls ever contend for it.
            return INSTANCE ?: synchronized(this) {
                // A thread that waited for the lock takes the instance the first one built.
                INSTANCE?.let { return it }
                // The file name is fixed, so every call in the process opens the same database
                // file.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "safeguard_pro_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                // Stored before returning so that later callers take the fast path without
                // locking.
                INSTANCE = instance
                instance
            }
        }
    }
}
