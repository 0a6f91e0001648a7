/*
 * Converts java.util.Date to epoch milliseconds and back for Room, and keeps null as null both
 * ways.
 */
package com.melvetix.safety.database.converters

import androidx.room.TypeConverter

import java.util.Date

class DateConverter {
    
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }
    
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
