/*
 * Room access to contacts, each owned by a subscriberId. For a subscriber, lists put primary
 * contacts first and then sort by name, and they come both as LiveData and as suspend snapshots.
 * The count queries tell callers how many contacts have a given type or qualification without
 * loading the rows.
 */
package com.melvetix.safety.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.melvetix.safety.models.Contact
import com.melvetix.safety.models.GroupQualification
import com.melvetix.safety.models.UserType

@Dao
interface ContactDao {
    
    /**
     * A contact with an existing id replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contact: Contact)
    
    /**
     * Room runs the batch in one transaction. Ids that already exist are replaced, and if an id
     * appears twice in the list, the later entry is the one kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(contacts: List<Contact>)
    
    @Update
    suspend fun update(contact: Contact)
    
    @Delete
    suspend fun delete(contact: Contact)
    
    /**
     * The LiveData emits null while no contact has this id.
     */
    @Query("SELECT * FROM contacts WHERE id = :contactId LIMIT 1")
    fun getContactById(contactId: String): LiveData<Contact?>
    
    @Query("SELECT * FROM contacts WHERE id = :contactId LIMIT 1")
    suspend fun getContactByIdSync(contactId: String): Contact?
    
    @Query("SELECT * FROM contacts WHERE subscriberId = :subscriberId ORDER BY isPrimaryContact DESC, name ASC")
    fun getContactsBySubscriberId(subscriberId: String): LiveData<List<Contact>>
    
    /**
     * Room stores Booleans as 1 and 0, so isPrimaryContact DESC puts primary contacts first. Ties
     * sort by name with SQLite's default binary collation, so uppercase initials come before
     * lowercase ones.
     */
    @Query("SELECT * FROM contacts WHERE subscriberId = :subscriberId AND userType = :userType ORDER BY isPrimaryContact DESC, name ASC")
    fun getContactsByUserType(subscriberId: String, userType: UserType): LiveData<List<Contact>>
    
    @Query("SELECT * FROM contacts WHERE subscriberId = :subscriberId AND userType = :userType ORDER BY isPrimaryContact DESC, name ASC")
    suspend fun getContactsByUserTypeSync(subscriberId: String, userType: UserType): List<Contact>
    
    /**
     * Same ordering as the user-type lists, but the filter is on groupQualification.
     */
    @Query("SELECT * FROM contacts WHERE subscriberId = :subscriberId AND groupQualification = :qualification ORDER BY isPrimaryContact DESC, name ASC")
    fun getContactsByGroupQualification(subscriberId: String, qualification: GroupQualification): LiveData<List<Contact>>
    
    @Query("SELECT * FROM contacts WHERE subscriberId = :subscriberId AND groupQualification = :qualification ORDER BY isPrimaryContact DESC, name ASC")
    suspend fun getContactsByGroupQualificationSync(subscriberId: String, qualification: GroupQualification): List<Contact>
    
    /**
     * COUNT returns 0 when the subscriber has no such contacts.
     */
    @Query("SELECT COUNT(*) FROM contacts WHERE subscriberId = :subscriberId AND userType = :userType")
    suspend fun getContactCountByUserType(subscriberId: String, userType: UserType): Int
    
    @Query("SELECT COUNT(*) FROM contacts WHERE subscriberId = :subscriberId AND groupQualification = :qualification")
    suspend fun getContactCountByGroupQualification(subscriberId: String, qualification: GroupQualification): Int
    
    /**
     * Returns the number of rows removed, which is 0 if the subscriber had none.
     */
    @Query("DELETE FROM contacts WHERE subscriberId = :subscriberId")
    suspend fun deleteAllContactsForSubscriber(subscriberId: String): Int
}
