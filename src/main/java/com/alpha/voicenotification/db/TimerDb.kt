/*
 * Defines the Room database: the ContactName table at version 1, accessed through DaoAccess.
 */
package com.alpha.voicenotification.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [ContactName::class], version = 1,exportSchema = false)
abstract class TimerDb : RoomDatabase() {
    abstract fun daoAccess(): DaoAccess
}
