/*
 * Shows the stored contact names in a list, lets the user add a name picked from the device
 * contacts, and narrows the list by selection state. The add button launches the contact picker,
 * and the picked display name is handed to TimerRepository as a new ContactName. The list
 * refreshes only when an INSERT_NAME local broadcast arrives, and an INSERT_DUPLICATE broadcast
 * shows a toast instead. The receiver is registered in onResume and removed in onPause, so these
 * reactions happen only while the activity is in the foreground, and FilterDialog drives filtering
 * by calling updateList(filter).
 */
package com.alpha.voicenotification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alpha.voicenotification.db.ContactName
import com.alpha.voicenotification.db.TimerRepository
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class FilterActivity : AppCompatActivity() {

    /**
     * Log tag for this activity only; saveNewName logs under Utils.TAG instead.
     */
    private val TAG = "NLService"
    private lateinit var listView: ListView
    lateinit var updateReceiver: UpdateReceiver

    enum class Filter {
        ALL, SELECTED, UNSELECTED
    }

    /**
     * Registered in a property initializer so the launcher exists before the activity is started;
     * a null uri (picker cancelled) is ignored.
     */
    private val mGetContent: ActivityResultLauncher<Void> =
        registerForActivityResult(ActivityResultContracts.PickContact()) { uri ->
            // Handle the returned Uri
            uri?.let {
                // A null projection returns every column of the picked contact; only the first
                // row's display name is read.
                val cursor = contentResolver.query(uri, null, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                    val name = cursor.getString(nameIndex)
                    Log.d(TAG, "onActivityResult: $name")

                    saveNewName(name)
                }
                // Closed whether or not a row was found.
                cursor?.close()
            }

        }

    private fun addItem() {
        // PickContact takes no input, so null is the only argument.
        mGetContent.launch(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Non-null here because setSupportActionBar has just installed the toolbar; this turns on
        // the up arrow.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        listView = findViewById(R.id.list_custom)
        val fab: View = findViewById<View>(R.id.buttonAdd)
        fab.setOnClickListener {
            addItem()
        }

        // The first load shows every name, the same as Filter.ALL.
        updateList()

        val adView: AdView = findViewById(R.id.adViewFilter)
        adView.loadAd(AdRequest.Builder().build())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_filter, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.action_filter -> {
                // The dialog reports its choice back by casting its host activity to
                // FilterActivity and calling updateList(filter).
                val dialog = FilterDialog()
                dialog.show(supportFragmentManager, "FilterDialog")
                true
            }
            else -> {
                super.onOptionsItemSelected(menuItem)
            }
        }
    }

    public override fun onPause() {
        // Unregister since the activity is paused.
        super.onPause()
        if (updateReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
    }

    public override fun onResume() {
        super.onResume()

        // One receiver instance is reused across resume cycles, so onPause unregisters exactly the
        // object registered here.
        if (!::updateReceiver.isInitialized)
            updateReceiver = UpdateReceiver()

        // Both actions share one receiver, and onReceive tells them apart by action.
        val intentFilter = IntentFilter(Utils.INSERT_NAME)
        intentFilter.addAction(Utils.INSERT_DUPLICATE)
        LocalBroadcastManager.getInstance(this).registerReceiver(
            updateReceiver,
            intentFilter
        )
    }

    /**
     * Does not refresh the list itself; the screen updates when an INSERT_NAME broadcast reaches
     * UpdateReceiver, or a toast appears on INSERT_DUPLICATE.
     */
    private fun saveNewName(name: String) {
        Log.i(Utils.TAG, "onActivityResult: $name")

        val contactName = ContactName(name)
        TimerRepository.insertCustomItem(contactName, this)
    }

    /**
     * Each refresh builds a new adapter and then restores the first visible row, so the scroll
     * position survives a reload.
     */
    fun showItems(list: List<ContactName>) {
        val currentIndex = listView.firstVisiblePosition

        listView.adapter = NamesAdapter(this, list)

        listView.setSelection(currentIndex)
    }

    fun updateList() {
        val list = TimerRepository.getContactNames(this)
        // One-shot observer that removes itself after the first value, so later database changes
        // do not redraw the list; refreshes come only from explicit updateList calls.
        list.observe(this, object : Observer<List<ContactName>> {
            override fun onChanged(t: List<ContactName>) {
                showItems(t)
                list.removeObserver(this)
            }
        })
    }

    fun updateList(filter: Filter) {
        if (filter == Filter.ALL) {
            updateList()
        } else {
            // Any filter other than ALL picks one of two queries, with UNSELECTED as the fallback.
            val list =
                if (filter == Filter.SELECTED)
                //Show selected
                    TimerRepository.getContactNamesSelected(this)
                else
                //Show unselected
                    TimerRepository.getContactNamesUnselected(this)

            list.observe(this, object : Observer<List<ContactName>> {
                override fun onChanged(value: List<ContactName>) {
                    showItems(value)
                    list.removeObserver(this)
                }
            })
        }
    }

    /**
     * An inner class, so onReceive can call updateList on the enclosing activity.
     */
    inner class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Utils.INSERT_NAME) {
                Log.i(TAG, "INSERT_NAME broadcast")
                updateList()
            } else if(intent.action == Utils.INSERT_DUPLICATE){

                // A duplicate only produces this message and leaves the list as it is.
                Toast.makeText(context, "Contact is already in list!", Toast.LENGTH_SHORT).show()
            }


        }
    }


}
