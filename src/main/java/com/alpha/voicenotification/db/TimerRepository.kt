/*
 * Gives the app a single lazily built Room database holding contact names. Reads return the DAO's
 * LiveData queries directly. Each write runs on its own single-thread executor, off the caller's
 * thread. Insert reports its outcome through local broadcasts, telling a stored name apart from a
 * duplicate.
 */
package com.alpha.voicenotification.db

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.room.Room
import com.alpha.voicenotification.Utils
import java.util.concurrent.Executors

object TimerRepository {

    @Volatile
    private var database: TimerDb? = null

    /**
     * The database file name; a different name would open a new, empty database.
     */
    private const val DB_NAME = "db_contact_filter"

    private fun create(context: Context): TimerDb {
        return Room.databaseBuilder(
            context,
            TimerDb::class.java,
            DB_NAME
        ).build()
    }

    @JvmStatic
    fun deleteCustomItem(contactName: ContactName, context: Context) {
        // Each write gets its own new executor, keeping Room work off the main thread. It is shut
        // down once the write is submitted, so its thread ends after the write. Writes from
        // separate calls are not ordered against each other.
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            try {
                // Failures are only printed; the caller is never told.
                getDb(context).daoAccess().deleteCustomItem(contactName)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    @JvmStatic
    fun getContactNames(context: Context): LiveData<List<ContactName>> {
        // Room runs LiveData queries off the main thread while they are observed and re-emits
        // after writes to ContactName.
        return getDb(context).daoAccess().contactNames()
    }

    @JvmStatic
    fun getContactNamesSelected(context: Context): LiveData<List<ContactName>> {
        return getDb(context).daoAccess().contactNamesSelected()
    }
    @JvmStatic
    fun getContactNamesUnselected(context: Context): LiveData<List<ContactName>> {
        return getDb(context).daoAccess().contactNamesUnselected()
    }

    private fun getDb(context: Context): TimerDb {

        // Locking on the class object means concurrent first calls from executor threads and the
        // main thread build only one database.
        synchronized(TimerRepository::class.java) {
            if (database == null) database = create(context)
            return database!!
        }
    }

    @JvmStatic
    fun insertCustomItem(contactName: ContactName, context: Context) {
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            try {
                // The broadcast is sent only after a successful insert. A duplicate name makes the
                // ABORT conflict rule throw SQLiteConstraintException, which becomes
                // INSERT_DUPLICATE instead.
                getDb(context).daoAccess().insertCustomItem(contactName)
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent(Utils.INSERT_NAME))
            }catch (e: SQLiteConstraintException) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(Utils.INSERT_DUPLICATE))
            }
            catch (e: Exception) {
                // Any other error sends no broadcast, so receivers hear nothing about the attempt.
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    @JvmStatic
    fun updateCustomItem(contactName: ContactName, context: Context) {
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            try {
                // Room matches the row by primary key; if no row matches, nothing changes and
                // nothing is thrown.
                getDb(context).daoAccess().updateCustomItem(contactName)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

}
