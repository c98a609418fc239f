package com.alpha.voicenotification.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface DaoAccess {

    /**
     * Unselected rows (0) sort before selected ones (1), each group ordered by name.
     */
    @Query("SELECT * FROM ContactName ORDER BY isSelected,name")
    fun contactNames(): LiveData<List<ContactName>>

    /**
     * Returns the new row id. A name already stored aborts the insert with
     * SQLiteConstraintException.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    @Throws(Exception::class)
    fun insertCustomItem(contactName: ContactName):Long


    @Update
    fun updateCustomItem(contactName: ContactName)

    @Delete
    fun deleteCustomItem(contactName: ContactName)

    /**
     * Selection is stored as 1 or 0.
     */
    @Query("SELECT * FROM ContactName WHERE isSelected=1 ORDER BY name")
    fun contactNamesSelected(): LiveData<List<ContactName>>

    @Query("SELECT * FROM ContactName WHERE isSelected=0 ORDER BY name")
    fun contactNamesUnselected(): LiveData<List<ContactName>>

}
