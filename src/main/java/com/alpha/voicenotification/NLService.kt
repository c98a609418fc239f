/*
 * Reads incoming notifications from one chat package aloud through TextToSpeech and shows a
 * control notification with stop and mute buttons. onNotificationPosted runs a chain of filters:
 * package, call state, group summary, screen state and headset. getLastMsg then builds the spoken
 * text, checking the sender against the contact list that the LiveData observer keeps current.
 * doSpeak pauses music, queues the text and follows it with a silent end marker. When that marker
 * finishes, the progress listener gives audio focus back and cancels the control notification.
 * ScreenReceiver handles the mute and stop actions, screen unlock and the Bluetooth SCO
 * connection, while settings live in companion fields filled by loadSettings.
 */
package com.alpha.voicenotification

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.IBinder
import android.os.PowerManager
import android.preference.PreferenceManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.TextUtils
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import com.alpha.voicenotification.db.ContactName
import com.alpha.voicenotification.db.TimerRepository
import java.util.Random

/**
 * onInit sets isTtsSuccess, and every speak, stop and listener call is gated on it.
 */
class NLService : NotificationListenerService(), TextToSpeech.OnInitListener {

    private val TAG = this.javaClass.simpleName
    private var unlockReceiver: ScreenReceiver? = null
    /**
     * Texts already read since the chat package's notifications were last removed; isMsgExists
     * checks it and onNotificationRemoved clears it.
     */
    private val msgs: ArrayList<String> = ArrayList()
    /**
     * Messages waiting for the SCO link to connect, spoken by ScreenReceiver in the order they
     * were added.
     */
    private val toSco: ArrayList<String> = ArrayList()
    lateinit var notificationManager: NotificationManagerCompat
    var expandedView: RemoteViews? = null
    lateinit var builder: NotificationCompat.Builder
    private var tts: TextToSpeech? = null
    private var isTtsSuccess = false
    /**
     * Replaced by the observer each time the repository list changes; checkContactEnabled reads
     * it.
     */
    var contactNames: List<ContactName>? = ArrayList()
    /**
     * Id of the most recently queued end marker; only its completion resumes music. With markers
     * "412" then "87" queued, "412" finishing is ignored because this holds "87".
     */
    var lastUtteranceId = ""
    override fun onCreate() {
        // onInit arrives asynchronously, so messages posted before it are dropped through
        // isTtsSuccess.
        tts = TextToSpeech(this, this)
        super.onCreate()
        loadSettings()
        notificationManager = NotificationManagerCompat.from(this)
        if (unlockReceiver == null) unlockReceiver = ScreenReceiver()
        val filter = IntentFilter(Intent.ACTION_USER_PRESENT)
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        filter.addAction(ACTION_STOP)
        filter.addAction(ACTION_MUTE)
        registerReceiver(unlockReceiver, filter)
        // observeForever has no lifecycle owner, so only the removeObserver in onDestroy detaches
        // it.
        TimerRepository.getContactNames(this).observeForever(observer)
    }

    private fun loadSettings() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // These defaults overwrite the companion's: headphoneMode defaults to true here, though
        // hedPhoneMode starts false.
        enabled = prefs.getBoolean("enabled", true)
        hedPhoneMode = prefs.getBoolean("headphoneMode", true)
        groupSupport = prefs.getBoolean("group", true)
        bluetoothOnly = prefs.getBoolean("bluetoothMode", false)
        nameOnly = prefs.getBoolean("nameonly", false)
        screenonRead = prefs.getBoolean("screenon", true)
    }

    override fun onDestroy() {
        stopTts()
        super.onDestroy()
        unlockReceiver?.let { unregisterReceiver(it) }
        TimerRepository.getContactNames(this).removeObserver(observer)
    }

    private fun stopTts() {
        tts?.let {
            it.stop()
            it.shutdown()
        }
    }

    /**
     * QUEUE_ADD appends, so messages are read in arrival order after anything already queued, on
     * the music stream.
     */
    private fun speakOut(what: String) {
        Log.i(TAG, "Speak $what")
        tts?.let {
            if (isTtsSuccess) {
                val params: HashMap<String, String> = HashMap()
                params[TextToSpeech.Engine.KEY_PARAM_STREAM] =
                    AudioManager.STREAM_MUSIC.toString()
                it.setLanguage(it.defaultLanguage)
                it.speak(what, TextToSpeech.QUEUE_ADD, params)
            }
        }
    }

    /**
     * The voice-call stream is the one carried over a Bluetooth SCO link.
     */
    private fun speakOutSco(what: String, am: AudioManager) {
        Log.i(TAG, "Speak Sco")
        tts?.let {
            if (isTtsSuccess) {
                val params = HashMap<String, String>()
                params[TextToSpeech.Engine.KEY_PARAM_STREAM] =
                    AudioManager.STREAM_VOICE_CALL.toString()
                it.setLanguage(it.defaultLanguage)
                it.speak(what, TextToSpeech.QUEUE_ADD, params)
            }
        }
    }

    // Queues a silent utterance; its completion marks the end of reading
    private fun speakEnd() {
        tts?.let {
            if (isTtsSuccess) {
                val params: HashMap<String, String> = HashMap()
                // A fresh id per marker lets onDone tell the latest marker from earlier ones still
                // in the queue.
                lastUtteranceId = Random().nextInt(10000).toString()
                params[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = lastUtteranceId
                // Volume 0 keeps the "End" marker inaudible.
                params[TextToSpeech.Engine.KEY_PARAM_VOLUME] = "0"
                params[TextToSpeech.Engine.KEY_PARAM_STREAM] =
                    AudioManager.STREAM_MUSIC.toString()
                it.speak("End", TextToSpeech.QUEUE_ADD, params)
            }
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (!enabled || mute) {
            Log.i(TAG, "Not Enabled or muted")
            return
        }
        if (!sbn.packageName.equals("com.whatsapp", ignoreCase = true)) {
            return
        }
        if (isCallActive(this@NLService)) {
            Log.i(TAG, "Call active ")
            return
        }
        // Summary entries of a notification group are skipped, so only individual notifications
        // are read.
        if (sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        if (!screenonRead) {
            if (isScreenOn) {
                Log.i(TAG, "Screen is on")
                return
            }
        }
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        // With headphone mode on, nothing is read through the phone speaker.
        if (hedPhoneMode && !isHeadsetOn(am)) {
            Log.i(TAG, "Headset not plugged in ")
            return
        }
        sbn.notification?.let {
            val text: String? = getLastMsg(it)
            Log.i(TAG, "getLastMsg $text")
            // Identical text is read at most once until the chat package's notifications are
            // removed, so reposted notifications are not reread.
            if (text != null && !TextUtils.isEmpty(text) && !isMsgExists(text)) {
                doSpeak(text, am)
                if (canSpeak(am)) showNotification()
            }
        }
    }

    private val isScreenOn: Boolean
        get() {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            return pm.isInteractive
        }

    /**
     * Returns true at the first wired or Bluetooth A2DP or SCO output; speaker-only output gives
     * false.
     */
    private fun isHeadsetOn(am: AudioManager?): Boolean {
        if (am == null) {
            return false
        }
        val audioDevices: Array<AudioDeviceInfo> = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (deviceInfo: AudioDeviceInfo in audioDevices) {
            if (deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || deviceInfo.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || deviceInfo.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true
            }
        }
        return false
    }

    private fun isMsgExists(str: String): Boolean {
        for (i in msgs.indices) {
            if (msgs[i] == str) return true
        }
        return false
    }

    /**
     * Nothing is read before TextToSpeech is ready, nor under bluetoothOnly with neither A2DP nor
     * SCO to read through; then no end marker would resume the music or clear the notification.
     */
    private fun canSpeak(am: AudioManager) =
        isTtsSuccess && (!bluetoothOnly || am.isBluetoothA2dpOn() || am.isBluetoothScoAvailableOffCall())

    private fun doSpeak(txt: String, am: AudioManager) {
        // Focus is taken only when canSpeak holds, the cases where an end marker will later
        // release it.
        if (isMusicActive(this) && canSpeak(am)) pauseMusic()
        msgs.add(txt)
        var msg = txt
        if (nameOnly) {
            // "Message From Team: hello" becomes "Message From Team". The first ':' is used, so a
            // title that itself contains ':' is cut inside the title.
            msg = txt.substring(0, txt.indexOf(':'))
        }
        // A2DP is preferred over SCO. With neither available, nothing is spoken, though the text
        // is still recorded in msgs.
        if (bluetoothOnly) {
            if (am.isBluetoothA2dpOn()) {
                speakOut(msg)
                speakEnd()
            } else if (am.isBluetoothScoAvailableOffCall()) {
                if (am.isBluetoothScoOn()) {
                    speakOutSco(msg, am)
                    speakEnd()
                } else {
                    // Spoken once the SCO connection is reported by ScreenReceiver
                    toSco.add(msg)
                    // The connection arrives later as ACTION_SCO_AUDIO_STATE_UPDATED, handled in
                    // ScreenReceiver.
                    am.setBluetoothScoOn(true)
                    am.startBluetoothSco()
                }
            }
        } else {
            speakOut(msg)
            speakEnd()
        }
    }

    // For titles containing ':', keeps the part before '(' or ':' and trims whitespace
    private fun extractGroupName(s: String): String {
        var r = s
        // "Family (3): Sam" gives "Family", "Team: Sam" gives "Team", and "Sam" is returned
        // unchanged because it has no ':'. A '(' or ':' at index 0 does not count.
        if (r.indexOf(':') > 0) {
            if (r.indexOf('(') > 0) {
                r = s.substring(0, r.indexOf('('))
            } else {
                r = s.substring(0, r.indexOf(':'))
            }

            // Strips characters with code 32 or below from both ends.
            r = r.trim { it <= ' ' }
        }
        return r
    }

    /**
     * The extracted name is sent to the repository every time. A stored isSelected decides the
     * result, and unknown names or an empty list return true, so new senders are read.
     */
    private fun checkContactEnabled(str: String): Boolean {
        val fixedName: String = extractGroupName(str)
        TimerRepository.insertCustomItem(ContactName(fixedName), this)
        if (contactNames!!.isNotEmpty()) {
            // Locks the list instance currently held; the observer swaps in a new list rather than
            // changing this one.
            synchronized(contactNames!!) {
                for (p: ContactName in contactNames!!) {
                    if (p.name == fixedName) {
                        return p.isSelected
                    }
                }
            }
        }
        return true
    }

    private var observer =
        Observer<List<ContactName>> { selections ->
            contactNames = selections
            Log.i(TAG, "List updated")
        }

    /**
     * The string template turns a missing title into the text "null".
     */
    private fun getTitle(n: Notification): String {
        try {
            val tit = n.extras.getCharSequence(Notification.EXTRA_TITLE)
            return "$tit"
        } catch (e: Exception) {
            return ""
        }
    }


    /**
     * Returns "Message From <title>: <text>", or null when the sender is deselected, the title has
     * ':' while groupSupport is off, there is no text, or the text contains "message" in lower
     * case.
     */
    private fun getLastMsg(n: Notification): String? {
        val title: String = getTitle(n)
        Log.i(TAG, "Title  $title")
        if (!checkContactEnabled(title)) {
            Log.i(TAG, "Sender not enabled : $title")
            return null
        }
        if (!groupSupport && title.contains(":")) return null
        if (n.extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
            val txt = "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
            Log.i(TAG, "EXTRA_TEXT $txt")
            if (!txt.contains("message")) return "Message From $title: $txt"
        }
        return null
    }

    private fun pauseMusic() {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        // AUDIOFOCUS_GAIN_TRANSIENT asks other players to pause for a short time; resumeMusics
        // abandons it with the same null listener.
        am.requestAudioFocus(
            null,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
        Log.i(TAG, "Music paused")
    }

    private fun resumeMusics() {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        am.abandonAudioFocus(null)
        if (bluetoothOnly) {
            // SCO is torn down only under bluetoothOnly, the only mode in which doSpeak starts it.
            if (am.isBluetoothScoAvailableOffCall() && am.isBluetoothScoOn()) {
                am.setBluetoothScoOn(false)
                am.stopBluetoothSco()
                Log.i(TAG, "sco stopped")
            }
        }
        Log.i(TAG, "Music Resumed")
    }

    private fun isMusicActive(context: Context): Boolean {
        val manager = context.getSystemService(AUDIO_SERVICE) as AudioManager
        return manager.isMusicActive
    }

    private fun isCallActive(context: Context): Boolean {
        val manager = context.getSystemService(AUDIO_SERVICE) as AudioManager
        // Only MODE_IN_CALL counts; other modes such as MODE_IN_COMMUNICATION let reading go
        // ahead.
        return manager.mode == AudioManager.MODE_IN_CALL
    }

    /**
     * Removing a chat notification stops speech and forgets read texts and pending SCO texts, and
     * removing this app's own notification clears mute.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (sbn.packageName.equals("com.whatsapp", ignoreCase = true)) {
            tts?.let {
                if (isTtsSuccess) {
                    // Stopping also drops the queued end marker, which the listener's onStop
                    // handles like onDone.
                    if (it.isSpeaking()) it.stop()
                }
            }
            msgs.clear()
            toSco.clear()
        } else if (sbn.packageName.equals(this.packageName, ignoreCase = true)) {
            mute = false
        }
    }

    override fun onBind(mIntent: Intent): IBinder? {
        return super.onBind(mIntent)
    }

    override fun onUnbind(mIntent: Intent): Boolean {
        return super.onUnbind(mIntent)
    }

    override fun onInit(status: Int) {
        isTtsSuccess = (status == TextToSpeech.SUCCESS)
        // Registered only on success, so a failed engine never reaches the listener.
        if (isTtsSuccess) tts!!.setOnUtteranceProgressListener(mProgressListener)
    }

    private val mProgressListener: UtteranceProgressListener =
        object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            override fun onDone(utteranceId: String) {
                Log.i(TAG, "Speech complete $utteranceId")

                // Only the latest end marker restores audio focus and clears the control
                // notification.
                if (lastUtteranceId == utteranceId) {
                    resumeMusics()
                    // While muted the notification is kept, so mute lasts until the user dismisses
                    // it and onNotificationRemoved resets it.
                    if (haveNotificationPermission() && !mute) notificationManager.cancel(VoiceNotification.NOTIFICATION_ID)
                }
            }

            // A stop drops the queued end marker and reports it here, not in onDone.
            override fun onStop(utteranceId: String, interrupted: Boolean) {
                onDone(utteranceId)
            }

            override fun onError(utteranceId: String) {}
        }

    /**
     * Checked before every notify or cancel, since POST_NOTIFICATIONS may be denied.
     */
    private fun haveNotificationPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun showNotification() {
        if (!haveNotificationPermission()) {
            Log.i(TAG, "MissingPermission ")
            return
        }
        // muteReading later edits this same RemoteViews instance and reposts it through the saved
        // builder.
        expandedView = RemoteViews(packageName, R.layout.notification)
        val settingsIntent = Intent(this, VoiceNotification::class.java)
        settingsIntent.flags =
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        // All three PendingIntents use request code 0. They stay distinct because the activity and
        // broadcast kinds differ and the two broadcasts carry different actions.
        val contentIntent =
            PendingIntent.getActivity(this, 0, settingsIntent, PendingIntent.FLAG_MUTABLE)

        val stopClickIntent = Intent(this, StopReceiver::class.java)
        stopClickIntent.action = ACTION_STOP_CLICK
        val stopIntent = PendingIntent.getBroadcast(this, 0, stopClickIntent, PendingIntent.FLAG_MUTABLE)

        val muteClickIntent = Intent(this, StopReceiver::class.java)
        muteClickIntent.action = ACTION_MUTE_CLICK
        val muteIntent = PendingIntent.getBroadcast(this, 0, muteClickIntent, PendingIntent.FLAG_MUTABLE)

        expandedView!!.setOnClickPendingIntent(R.id.iconClose, stopIntent)
        expandedView!!.setOnClickPendingIntent(R.id.iconMute, muteIntent)
        expandedView!!.setImageViewResource(
            R.id.iconMute,
            if (mute) R.drawable.baseline_volume_off_24 else R.drawable.baseline_volume_up_24
        )

        builder = NotificationCompat.Builder(this, VoiceNotification.CHANNEL_ID)
            .setSmallIcon(R.drawable.baseline_campaign_24)
            .setContent(expandedView)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setContentIntent(contentIntent).setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // NOTIFICATION_ID is shared with the cancel in onDone and the refresh in muteReading.
        notificationManager.notify(VoiceNotification.NOTIFICATION_ID, builder.build())
    }

    /**
     * Stops current and queued speech; the dropped end marker is reported through onStop, which
     * gives focus back.
     */
    private fun stopReading() {
        tts?.let {
            if (isTtsSuccess) if (it.isSpeaking()) it.stop()
        }
    }

    /**
     * Unmuting does not restart speech that muting stopped.
     */
    private fun muteReading() {
        mute = !mute
        tts?.let {
            if (mute) { //stop it immediately
                if (isTtsSuccess) if (it.isSpeaking()) it.stop()
            }
        }
        expandedView?.let {
            it.setImageViewResource(
                R.id.iconMute,
                if (mute) R.drawable.baseline_volume_off_24 else R.drawable.baseline_volume_up_24
            )
            // Since expandedView and builder are set in the same showNotification call, a non-null
            // expandedView means builder is initialised.
            if (haveNotificationPermission()) notificationManager.notify(VoiceNotification.NOTIFICATION_ID, builder.build())
        }
    }

    /**
     * Inner class so it can reach the service's queue, TextToSpeech and mute state directly.
     */
    inner class ScreenReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action.equals(ACTION_MUTE)) {
                muteReading()
                Log.i(TAG, "Mute click")
            } else if (intent.action.equals(ACTION_STOP)) {
                stopReading()
                Log.i(TAG, "Stop reading")
            } else if (intent.action.equals(Intent.ACTION_USER_PRESENT)) {
                // Unlocking the phone stops reading.
                stopReading()
                Log.i(TAG, "Screen on")
            } else {
                // Any other action is taken as the SCO state update; -1 stands for a missing extra
                // and matches no state.
                val state = intent.getIntExtra(
                    AudioManager.EXTRA_SCO_AUDIO_STATE,
                    -1
                )
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    Log.i(TAG, "connected")
                    val am = context.getSystemService(AUDIO_SERVICE) as AudioManager
                    // Drains pending texts in arrival order, then queues one end marker covering
                    // all of them.
                    while (!toSco.isEmpty()) {
                        speakOutSco(toSco.removeAt(0), am)
                    }
                    speakEnd()
                }
            }
        }
    }

    companion object {
        @JvmField
        var enabled = true
        const val ACTION_STOP = "com.alpha.voicenotification.STOP"
        const val ACTION_STOP_CLICK = "com.alpha.voicenotification.ACTION_STOP_CLICK"
        const val ACTION_MUTE = "com.alpha.voicenotification.MUTE"
        const val ACTION_MUTE_CLICK = "com.alpha.voicenotification.ACTION_MUTE_CLICK"
        @JvmField
        var hedPhoneMode = false
        @JvmField
        var groupSupport = true
        @JvmField
        var bluetoothOnly = false
        @JvmField
        var nameOnly = false
        @JvmField
        var screenonRead = false
        /**
         * Toggled by muteReading and reset when the control notification is removed.
         */
        var mute: Boolean = false
    }
}
