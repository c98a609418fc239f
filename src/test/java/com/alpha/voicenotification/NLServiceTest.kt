/*
 * Tests NLService, the notification listener that reads messenger notifications aloud. Each test
 * writes its preferences, builds the service with Robolectric and posts StatusBarNotifications by
 * hand. What the service says is read from a TextToSpeech shadow that queues utterance ids, so
 * finish() and stop() can report done or stopped to the service's progress listener. Each start()
 * builds a new service, while NLService's static flags, the preferences and the database outlive
 * it, so setUp clears mute and the repository and grants POST_NOTIFICATIONS. Audio, power and
 * broadcast state are set on Robolectric's shadows before the service acts, and the control
 * notification is looked up under id 1.
 */
package com.alpha.voicenotification

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.preference.PreferenceManager
import com.alpha.voicenotification.db.ContactName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Makes every TextToSpeech the service creates use SpeakingTextToSpeech.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NLServiceTest.SpeakingTextToSpeech::class])
class NLServiceTest {
    /**
     * Robolectric's TextToSpeech, which queues as Android's does: an utterance with an id is done at
     * finish(), or a stop drops it and reports it stopped. It is speaking while one is queued; the
     * service queues one, its end marker, behind everything it says.
     */
    @Implements(TextToSpeech::class)
    class SpeakingTextToSpeech : ShadowTextToSpeech() {
        /**
         * Ids of utterances spoken with an id and not yet finished or stopped, in queue order.
         */
        private val queued = ArrayList<String>()

        @Implementation
        protected fun isSpeaking() = queued.isNotEmpty()

        @Implementation
        override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
            // Utterances without an id are spoken but not tracked; the base shadow still adds the
            // text to spokenTextList, which spoken() reads.
            utteranceId?.let { queued.add(it) }
            return super.speak(text, queueMode, params, null)
        }

        @Implementation
        override fun stop(): Int {
            // Each queued id gets onStop with interrupted false before the queue empties.
            queued.forEach { utteranceProgressListener.onStop(it, false) }
            queued.clear()
            return super.stop()
        }

        fun finish() {
            // Reports every queued utterance done, end marker included, as if the queue had played
            // to its end.
            queued.forEach { utteranceProgressListener.onDone(it) }
            queued.clear()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val am = app.getSystemService(AudioManager::class.java)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        resetRepository()
        // mute is static, so a value set in one test would carry into the next.
        NLService.mute = false
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * The newest TextToSpeech belongs to the most recently started service, so after each start()
     * this reads that service's speech.
     */
    private fun tts() = Shadow.extract<SpeakingTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /** Creates the service as Android does, with these settings, and reports TextToSpeech ready. */
    private fun start(vararg settings: Pair<String, Boolean>, ready: Boolean = true): NLService {
        // headphoneMode is written false first, so it is off unless passed; other keys keep
        // whatever an earlier start() in the same test wrote, as enabled does in the skip test.
        val editor = PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("headphoneMode", false)
        for ((key, value) in settings) editor.putBoolean(key, value)
        // commit() writes before the service is built, so its onCreate reads these values.
        editor.commit()
        val service = Robolectric.buildService(NLService::class.java).create().get()
        // With ready false the engine stays uninitialised until the test calls onInit itself.
        if (ready) tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        return service
    }

    private fun sbn(pkg: String, title: String = "Ann", text: String = "hi", summary: Boolean = false): StatusBarNotification {
        val notification = Notification.Builder(app, "any").setContentTitle(title).setContentText(text)
            .setGroup("g").setGroupSummary(summary).build()
        // The package serves as both package and op package; id 7 and group g are shared by every
        // notification built here.
        return StatusBarNotification(pkg, pkg, 7, null, 0, 0, notification, Process.myUserHandle(), null, 0)
    }

    /** Posts a messenger notification and returns what the newest service has said, end markers left out. */
    private fun heard(service: NLService, title: String = "Ann", text: String = "hi", pkg: String = "com.whatsapp", summary: Boolean = false): List<String> {
        service.onNotificationPosted(sbn(pkg, title, text, summary))
        return spoken()
    }

    /**
     * The list grows across posts to the same service, so a repeat that is skipped leaves its
     * length unchanged.
     */
    private fun spoken() = tts().spokenTextList.filter { it != "End" }

    @Test
    fun readsAMessengerNotificationOnceTtsIsReadyPausingAudioWithControlNotification() {
        shadowOf(am).setIsMusicActive(true)
        val service = start(ready = false)
        // A notification posted before onInit is dropped, not held: after init only the next post
        // is read, and until then there is no focus request and no control notification.
        assertTrue(heard(service, text = "early").isEmpty())
        assertNull(shadowOf(am).lastAudioFocusRequest)
        assertNull(notifications.getNotification(1))
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)

        assertEquals(listOf("Message From Ann: hi"), heard(service))
        // Music was playing, so the service takes transient focus; finishing the queue then
        // removes the control notification.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(am).lastAudioFocusRequest.durationHint)
        assertEquals(VoiceNotification.CHANNEL_ID, notifications.getNotification(1).channelId)
        tts().finish()
        assertNull(notifications.getNotification(1))
    }

    @Test
    fun skipsWhenDisabledOrMutedInACallForGroupSummariesAndOtherApps() {
        // Each line builds a new service; in-call mode comes last because AudioManager keeps it
        // for the lines after, and org.other is not a package the service reads.
        assertTrue(heard(start("enabled" to false)).isEmpty())
        NLService.mute = true
        assertTrue(heard(start("enabled" to true)).isEmpty())
        NLService.mute = false
        assertTrue(heard(start(), pkg = "org.other").isEmpty())
        assertTrue(heard(start(), summary = true).isEmpty())
        am.mode = AudioManager.MODE_IN_CALL
        assertTrue(heard(start()).isEmpty())
    }

    @Test
    fun screenOnAndHeadphoneRules() {
        // With screenon off nothing is read while the screen is interactive and one line is read
        // once it is not; that state and screenon stay for the headphone lines, which read only
        // once a wired headset is an output.
        assertTrue(heard(start("screenon" to false)).isEmpty())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        assertEquals(1, heard(start("screenon" to false)).size)

        assertTrue(heard(start("headphoneMode" to true)).isEmpty())
        shadowOf(am).setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
        assertEquals(1, heard(start("headphoneMode" to true)).size)
    }

    @Test
    fun storesEverySenderAndSkipsDeselectedOnesAndGroupsWhenOff() {
        store(app, ContactName("Ann").apply { isSelected = false })
        val service = start()
        // Waits until the service has loaded the stored names; before that, Ann's deselection is
        // not yet known to it.
        settle { service.contactNames!!.isNotEmpty() }
        assertTrue(heard(service, "Ann").isEmpty())
        // Bob is not stored yet but is still read, and he is stored as a new sender.
        assertEquals(listOf("Message From Bob: hi"), heard(service, "Bob"))
        // With group off this group title is not read, yet its sender is stored as Team, cut
        // before the count.
        assertTrue(heard(start("group" to false), "Team (2 messages): Cid").isEmpty())
        settle { storedNames(app).map { it.name }.toSet() == setOf("Ann", "Bob", "Team") }
    }

    @Test
    fun skipsMessageCountsAndRepeatsUntilRemovedAndReadsNameOnly() {
        val service = start()
        // A message-count text is skipped; a second post of the same notification still leaves one
        // line, while after removal the same post is read again, giving two; nameonly drops the
        // message text.
        assertTrue(heard(service, text = "2 new messages").isEmpty())
        heard(service)
        assertEquals(listOf("Message From Ann: hi"), heard(service))
        service.onNotificationRemoved(sbn("com.whatsapp"))
        assertEquals(2, heard(service).size)
        assertEquals(listOf("Message From Ann"), heard(start("nameonly" to true)))
    }

    @Test
    fun bluetoothOnlySpeaksOverA2dpOrQueuesUntilScoConnects() {
        shadowOf(am).setIsMusicActive(true)
        // With bluetoothMode on and no Bluetooth route nothing is read and no focus is asked for,
        // while A2DP on gives one line.
        assertTrue(heard(start("bluetoothMode" to true)).isEmpty())
        assertNull(shadowOf(am).lastAudioFocusRequest)
        @Suppress("DEPRECATION")
        am.isBluetoothA2dpOn = true
        assertEquals(1, heard(start("bluetoothMode" to true)).size)
        @Suppress("DEPRECATION")
        am.isBluetoothA2dpOn = false
        // With A2DP off but SCO available, the service turns SCO on and holds the message until
        // the connected state arrives, then reads it.
        shadowOf(am).setIsBluetoothScoAvailableOffCall(true)
        val service = start("bluetoothMode" to true)
        assertTrue(heard(service).isEmpty())
        assertTrue(am.isBluetoothScoOn)
        app.sendBroadcast(Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Message From Ann: hi"), spoken())
    }

    /** The control notification's views, as the notification shade shows them. */
    private fun controls(service: NLService) = service.expandedView!!.apply(app, FrameLayout(app))

    private fun click(service: NLService, id: Int) {
        controls(service).findViewById<View>(id).performClick()
        // The click broadcast goes to StopReceiver, which sends the service's action on; idle
        // delivers both hops.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun muteIcon(service: NLService) =
        shadowOf(controls(service).findViewById<ImageView>(R.id.iconMute).drawable).createdFromResId

    @Test
    fun controlButtonsReachTheServiceThroughStopReceiverAndUnlockStops() {
        val service = start()
        heard(service)
        // Close stops speech and removes the control notification; an unlock broadcast stops
        // speech as well.
        click(service, R.id.iconClose)
        assertTrue(tts().isStopped)
        assertNull(notifications.getNotification(1))

        // Each post uses new text, since repeated text from the same notification would be
        // skipped.
        heard(service, text = "unlock")
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tts().isStopped)

        heard(service, text = "mute")
        assertEquals(R.drawable.baseline_volume_up_24, muteIcon(service))
        // Mute sets the static flag, stops speech and swaps the icon, but keeps the control
        // notification; removing a notification of the app's own package clears mute again.
        click(service, R.id.iconMute)
        assertTrue(NLService.mute)
        assertTrue(tts().isStopped)
        assertEquals(R.drawable.baseline_volume_off_24, muteIcon(service))
        assertNotNull(notifications.getNotification(1))

        service.onNotificationRemoved(sbn(app.packageName))
        assertFalse(NLService.mute)
    }
}
