/*
 * Tests the contact filter screen, FilterActivity, under Robolectric against the real
 * TimerRepository database. Each test stores names through the shared helpers and opens the
 * screen. It then polls with settle until the list or the stored rows match, because the
 * repository writes and queries on other threads. Adding a contact goes through a provider
 * registered for the contacts authority, and the filter sheet is driven through its radio buttons
 * and its apply or cancel button.
 */
package com.alpha.voicenotification

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.ListView
import com.alpha.voicenotification.db.ContactName
import com.alpha.voicenotification.db.TimerRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FilterActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The contacts app's side of the pick: every contact is named "Carol". */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        // Whatever Uri, projection or selection comes in, the cursor has one DISPLAY_NAME column
        // and one row, so every picked contact reads as Carol.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(ContactsContract.Contacts.DISPLAY_NAME)).apply { addRow(arrayOf("Carol")) }
        // Nothing here writes to contacts, so the remaining calls return empty results.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Each test starts with an empty table, which the assertions on counts and order need.
     */
    @Before
    fun setUp() = resetRepository()

    /**
     * Every controller built by open is kept here so that tearDown can pause each one.
     */
    private val screens = ArrayList<ActivityController<FilterActivity>>()

    /**
     * setup() takes the screen through create, start and resume before it is returned.
     */
    private fun open(): FilterActivity = Robolectric.buildActivity(FilterActivity::class.java).setup().also { screens.add(it) }.get()

    /** LocalBroadcastManager outlives the test: a screen left resumed would get a later test's broadcasts. */
    @After
    fun tearDown() = screens.forEach { it.pause() }

    private fun list(activity: FilterActivity) = activity.findViewById<ListView>(R.id.list_custom)

    /**
     * Returns the names in adapter order; before the screen sets an adapter the list counts as
     * empty, so settle can poll from the start.
     */
    private fun shown(activity: FilterActivity): List<String?> {
        val adapter = list(activity).adapter ?: return emptyList()
        return (0 until adapter.count).map { (adapter.getItem(it) as ContactName).name }
    }

    @Test
    fun listsStoredNamesAndTapsSaveTheFlippedSelection() {
        store(app, ContactName("Ann"), ContactName("Bob"))
        val activity = open()
        // Both names start selected, so they are ordered by name: Ann first, then Bob.
        settle { shown(activity) == listOf("Ann", "Bob") }
        val listView = list(activity)
        // Tapping Ann's title and Bob's checkbox each flip and save isSelected, so once both
        // writes land no stored name is selected; settle reads the database, not the views.
        listView.getChildAt(0).findViewById<View>(R.id.title).performClick()
        listView.getChildAt(1).findViewById<View>(R.id.cbSelect).performClick()
        settle { storedNames(app).none { it.isSelected } }
    }

    private fun pick(activity: FilterActivity, resultCode: Int, contact: Uri?) {
        activity.findViewById<View>(R.id.buttonAdd).performClick()
        // Add must start a contact pick for a result, which is then answered with the given code
        // and the contact Uri, null on cancel.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, resultCode, Intent().setData(contact))
    }

    @Test
    fun addSavesThePickedContactOnceAndCancelSavesNothing() {
        // Registers Contacts under the contacts authority so the screen's lookup of the picked Uri
        // reaches it.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val activity = open()
        // A canceled pick with no Uri stores nothing.
        pick(activity, Activity.RESULT_CANCELED, null)
        assertTrue(storedNames(app).isEmpty())

        // Contacts ignores the id, so this Uri resolves to Carol.
        val carol = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")
        pick(activity, Activity.RESULT_OK, carol)
        settle { shown(activity) == listOf("Carol") }
        // Picking Carol again hits the unique name index; the screen shows the toast and the table
        // keeps its one row.
        pick(activity, Activity.RESULT_OK, carol)
        settle { ShadowToast.getTextOfLatestToast() == "Contact is already in list!" }
        assertEquals(1, storedNames(app).size)
    }

    private fun applyFilter(activity: FilterActivity, radio: Int, button: Int) {
        shadowOf(activity).clickMenuItem(R.id.action_filter)
        // Runs the pending fragment transaction so the sheet can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("FilterDialog") as FilterDialog
        sheet.requireView().findViewById<View>(radio).performClick()
        sheet.requireView().findViewById<View>(button).performClick()
    }

    @Test
    fun filterSheetShowsEachPartInOrderAndCancelKeepsTheList() {
        // Cid and Ann stay selected while Dan and Bob do not, stored in mixed order so the test
        // can check that the screen sorts them.
        store(app, ContactName("Cid"), ContactName("Dan").apply { isSelected = false }, ContactName("Ann"),
            ContactName("Bob").apply { isSelected = false })
        val activity = open()
        val all = listOf("Bob", "Dan", "Ann", "Cid") // unselected first, each part by name
        settle { shown(activity) == all }
        // Show selected leaves Ann and Cid, show unselected leaves Bob and Dan, and show all
        // brings back the full order.
        applyFilter(activity, R.id.rbShowSelected, R.id.button_apply)
        settle { shown(activity) == listOf("Ann", "Cid") }
        applyFilter(activity, R.id.rbShowUnSelected, R.id.button_apply)
        settle { shown(activity) == listOf("Bob", "Dan") }
        applyFilter(activity, R.id.rbShowAll, R.id.button_apply)
        settle { shown(activity) == all }

        // Cancel after choosing a radio must close the sheet and leave the very same adapter in
        // place, so no new filter was applied.
        val adapter = list(activity).adapter
        applyFilter(activity, R.id.rbShowSelected, R.id.button_cancel)
        // The wait and the idle let the dismissal run before the checks.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("FilterDialog"))
        assertSame(adapter, list(activity).adapter)
    }

    @Test
    fun adapterDeleteRemovesTheName() {
        store(app, ContactName("Ann"))
        val activity = open()
        settle { shown(activity) == listOf("Ann") }
        val adapter = list(activity).adapter as NamesAdapter
        // Deleting through the adapter removes the row from the database, not just from the list.
        adapter.delete(adapter.getItem(0))
        settle { storedNames(app).isEmpty() }
    }

    @Test
    fun repositoryKeepsNamesInItsFileAndANewNameStartsSelected() {
        store(app, ContactName("Ann"))
        // The names live in a file named db_contact_filter, and Ann, stored with no change to her
        // selection, comes back from the selected query.
        assertTrue(app.getDatabasePath("db_contact_filter").exists())
        assertEquals(listOf("Ann"), firstValue(TimerRepository.getContactNamesSelected(app)).map { it.name })
    }
}
