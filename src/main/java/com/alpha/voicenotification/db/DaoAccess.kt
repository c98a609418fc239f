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
     * contact_selected is compared as text, so 'no' rows sort before 'yes' rows, each group
     * ordered by name.
     */
    @Query("SELECT * FROM contact ORDER BY contact_selected,contact_name")
    fun contactNames(): LiveData<List<ContactName>>

    /**
     * Returns the new row id, or -1 when a conflict causes the row to be skipped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    @Throws(Exception::class)
    fun insertCustomItem(contactName: ContactName):Long


    @Update
    fun updateCustomItem(contactName: ContactName)

    @Delete
    fun deleteCustomIem(contactName: ContactName)

    /**
     * Selection is stored as the text 'yes' or 'no'.
     */
    @Query("SELECT * FROM contact WHERE contact_selected = 'yes' ORDER BY contact_name")
    fun contactNamesSelected(): LiveData<List<ContactName>>

    @Query("SELECT * FROM contact WHERE contact_selected = 'no' ORDER BY contact_name")
    fun contactNamesUnselected(): LiveData<List<ContactName>>

}
