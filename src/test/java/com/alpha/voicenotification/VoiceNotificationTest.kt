/*
 * Tests the main settings screen, VoiceNotification, under Robolectric. Each test first sets
 * whether NLService holds notification listener access, through the enabled_notification_listeners
 * secure setting. It then builds the screen and checks what the screen shows, asks for or starts.
 * Without access the screen opens a dialog that offers the listener settings or exit. With access
 * it asks for POST_NOTIFICATIONS, either straight away or after a rationale dialog. Preferences
 * and menu items are checked by the intent each one starts, read back from the activity's shadow.
 */
package com.alpha.voicenotification

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VoiceNotificationTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun grantListenerAccess() {
        // The flattened NLService component in this setting is what marks the listener as enabled.
        Settings.Secure.putString(
            app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NLService::class.java).flattenToString()
        )
    }

    private fun noListenerAccess() {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
    }

    /** Clicks a button of the dialog on show; AlertDialog hands the click on through the looper. */
    private fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup() takes the screen through create, start and resume, so its access and permission
     * checks have run when this returns.
     */
    private fun start(): VoiceNotification = Robolectric.buildActivity(VoiceNotification::class.java).setup().get()

    /**
     * The preferences live in the fragment held in content_frame.
     */
    private fun prefs(activity: VoiceNotification) =
        activity.supportFragmentManager.findFragmentById(R.id.content_frame) as PreferenceFragmentCompat

    @Test
    fun opensWithToolbarPreferencesAdAndChannel() {
        val activity = start()
        assertEquals("VoiceNotification", activity.supportActionBar!!.title)
        assertNotNull(activity.findViewById<AdView>(R.id.adView))
        val fragment = prefs(activity)
        // Each of these keys must be a switch, while more and filter are plain preferences.
        for (key in listOf("enabled", "headphoneMode", "group", "bluetoothMode", "nameonly", "screenon")) {
            assertNotNull(key, fragment.findPreference<SwitchPreferenceCompat>(key))
        }
        assertNotNull(fragment.findPreference<Preference>("more"))
        assertNotNull(fragment.findPreference<Preference>("filter"))
        val manager = app.getSystemService(NotificationManager::class.java)
        // Once the screen has started, the CHANNEL_ID channel is registered.
        assertNotNull(manager.getNotificationChannel(VoiceNotification.CHANNEL_ID))
    }

    @Test
    fun switchChangeReachesServiceFlags() {
        grantListenerAccess()
        val activity = start()
        // nameOnly is a static flag on NLService; setting it false first shows that the true read
        // afterwards came from the switch, copied over without any wait.
        NLService.nameOnly = false
        prefs(activity).findPreference<SwitchPreferenceCompat>("nameonly")!!.performClick()
        assertTrue(NLService.nameOnly)
    }

    @Test
    fun withoutListenerAccessAsksForItAndYesOpensSettings() {
        noListenerAccess()
        val activity = start()
        // Without access the dialog is up right after start, and its positive button opens the
        // listener settings.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(
            Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
            shadowOf(activity).nextStartedActivity.action
        )
    }

    @Test
    fun exitFinishes() {
        noListenerAccess()
        val activity = start()
        // The negative button finishes the screen.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withAccessRequestsNotificationPermissionOnceDenied() {
        grantListenerAccess()
        // The controller is kept so the screen can be paused and resumed later.
        val screen = Robolectric.buildActivity(VoiceNotification::class.java).setup()
        val activity = screen.get()
        // With access and no rationale wanted, no dialog shows and the permission is requested
        // directly.
        assertNull(ShadowDialog.getLatestDialog())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // A permanent denial answers at once and resumes the screen, which then asks no more.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        screen.pause().resume()
        // Getting the same request object back shows that no new request followed the resume.
        assertSame(request, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun rationaleDialogYesRequestsPermission() {
        grantListenerAccess()
        // With a rationale wanted, the screen shows its dialog first and requests nothing until
        // yes is clicked.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val activity = start()
        assertNull(shadowOf(activity).lastRequestedPermission)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(
            Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single()
        )
    }

    @Test
    fun moreOpensTtsSettingsAndFilterOpensFilterActivity() {
        grantListenerAccess()
        val activity = start()
        prefs(activity).findPreference<Preference>("more")!!.performClick()
        // More starts the system TTS settings action, and Filter starts FilterActivity by class
        // name.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        prefs(activity).findPreference<Preference>("filter")!!.performClick()
        assertEquals(FilterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun menuOpensFilterAndPolicyAndSharesTheApp() {
        grantListenerAccess()
        val activity = start()
        val shadow = shadowOf(activity)
        shadow.clickMenuItem(R.id.action_filter)
        assertEquals(FilterActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        shadow.clickMenuItem(R.id.action_policy)
        assertEquals(Policy::class.java.name, shadow.nextStartedActivity.component!!.className)
        // Share wraps a text intent in a chooser, and the text carries the app's package as a
        // store id.
        shadow.clickMenuItem(R.id.action_share)
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=com.alpha.voicenotification"))
    }

    private fun handle(scheme: String, pkg: String) {
        // Registers an activity of pkg that answers ACTION_VIEW for the scheme, so a lookup of
        // that scheme finds a handler.
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    @Test
    fun rateOpensStoreOrElseTheWebPage() {
        grantListenerAccess()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // checkActivities(true) makes a start with no matching activity fail, so rate must choose
        // a link that resolves.
        shadowOf(app).checkActivities(true)
        handle("http", "org.browser")
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        // With only http handled, rate opens the web page.
        assertEquals("http", shadowOf(activity).nextStartedActivity.data!!.scheme)

        // Once market is handled too, rate opens the store link instead.
        handle("market", "org.store")
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        assertEquals("market://details?id=com.alpha.voicenotification", shadowOf(activity).nextStartedActivity.dataString)
    }
}
