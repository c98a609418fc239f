/*
 * Runs the app's settings screen: it shows a preference fragment under a toolbar with an ad
 * banner, and offers an options menu for filter, policy, rate and share. Every resume checks
 * notification listener access first, then the runtime notification permission. The hosted
 * PrefsFragment registers this activity as its SharedPreferences listener. Each preference change,
 * and each pause, copies six boolean settings into static fields on NLService. onCreate also
 * registers the notification channel named by CHANNEL_ID.
 */
package com.alpha.voicenotification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ShareCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

class VoiceNotification : AppCompatActivity(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Taken from the runtime class, so the log tag is the simple class name.
     */
    private val TAG = this.javaClass.simpleName
    /**
     * Set by a denial, so that onResume() does not ask again while this screen lives: a permanent
     * denial, or a system without the permission, answers at once and resumes the screen.
     */
    private var permissionDenied = false

    /**
     * Registered as a field initializer, so it exists before the activity is started, which
     * registerForActivityResult requires. The answer arrives later in this lambda: a grant is only
     * logged, while a denial sets permissionDenied.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            Log.i(TAG, "Permission granted")
        } else {
            Log.i(TAG, "Permission denied")
            permissionDenied = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pref_with_actionbar)
        val toolBar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolBar)

        // replace rather than add, so after recreation the restored fragment is swapped out and
        // the frame holds a single PrefsFragment.
        supportFragmentManager.beginTransaction().replace(R.id.content_frame, PrefsFragment())
            .commit()

        title = getString(R.string.app_name)
        // The completion callback is empty, and the banner's load is requested right away without
        // waiting for it.
        MobileAds.initialize(this) { }
        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Runs on every create; registering a channel ID that already exists does not make a
        // second channel.
        createNotificationChannel() // create notification channel
    }

    /**
     * Any changed key reloads all six values, not only the one that changed.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        loadSettings()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Handled items return true; any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_filter -> {
                startActivity(Intent(this, FilterActivity::class.java))
                return true
            }

            R.id.action_policy -> {
                startActivity(Intent(this, Policy::class.java))
                return true
            }

            R.id.action_rate -> {
                rateApp()
                return true
            }

            R.id.action_share -> {
                shareApp()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The market scheme opens a store app; if no activity handles it, the same package id is
     * opened as a web page instead.
     */
    private fun rateApp() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    /**
     * Opens a chooser for plain-text targets carrying a fixed message.
     */
    private fun shareApp() {
        ShareCompat.IntentBuilder(this)
            .setType("text/plain")
            .setChooserTitle("Share Via")
            .setText("Message Reader For WhatsApp\n\nhttps://play.google.com/store/apps/details?id=com.alpha.voicenotification")
            .startChooser()
    }

    /**
     * Public so PrefsFragment can call it through its activity; the action is given as a raw
     * string, and the new-task flag starts the settings screen in its own task.
     */
    fun openTtsSettings() {
        val intent = Intent()
        intent.action = "com.android.settings.TTS_SETTINGS"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * A nested, non-inner class, so the framework can recreate it without an outer instance.
     * Preferences are loaded in onCreate from the XML resource, and onCreatePreferences is left
     * empty.
     */
    class PrefsFragment : PreferenceFragmentCompat() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings)
            val sharedPreferences = this.preferenceManager.sharedPreferences!!
            // The cast assumes the host is VoiceNotification; any other host throws
            // ClassCastException here.
            sharedPreferences.registerOnSharedPreferenceChangeListener(activity as VoiceNotification?)

            // The keys "more" and "filter" must exist in R.xml.settings, or the !! below throws.
            val prefTts = findPreference<Preference>("more")

            // Any exception from opening TTS settings, such as no activity for the action, is
            // swallowed; returning true marks the click as handled.
            prefTts!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                try {
                    (activity as VoiceNotification?)!!.openTtsSettings()
                } catch (ignored: Exception) {
                }
                true
            }

            val prefFilter = findPreference<Preference>("filter")

            // Same pattern as above: a failed start is ignored and the click counts as handled.
            prefFilter!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                try {
                    startActivity(Intent(context, FilterActivity::class.java))
                } catch (ignored: Exception) {
                }
                true
            }

        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {}
    }

    /**
     * True only when POST_NOTIFICATIONS is currently granted to this app.
     */
    private fun haveNotificationPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Listener access is granted by the user in system settings, so this looks for this package
     * among the enabled listener packages.
     */
    private fun haveNotificationAccess(): Boolean {
        for (pkg in NotificationManagerCompat.getEnabledListenerPackages(this)) {
            if (pkg == this.packageName) {
                return true
            }
        }
        return false
    }


    /**
     * Listener access is checked first. The runtime notification permission is only requested once
     * the app appears among the enabled listeners, and not after a denial, so at most one prompt
     * shows per resume.
     */
    private fun checkNotificationAccess() {
        // Until access is granted, this dialog reappears on every resume, including the return
        // from the listener settings screen.
        if (!haveNotificationAccess()) {
            askGrandPermission()

        } else if (!haveNotificationPermission() && !permissionDenied) {
            requestNotificationPermission()
        }

    }


    /**
     * The dialog cannot be cancelled, so the user must choose. Yes opens the listener settings,
     * and onResume checks again on return; Exit finishes the activity.
     */
    private fun askGrandPermission() {
        val clickListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> startActivity(
                    Intent(
                        Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
                    )
                )

                DialogInterface.BUTTON_NEGATIVE -> {
                    finish()
                }
            }
        }

        val builder = AlertDialog.Builder(this)
        builder.setMessage("App need notification access to read messages, grand access now ?")
            .setPositiveButton("Yes", clickListener)
            .setCancelable(false)
            .setNegativeButton("Exit", clickListener).show()

    }

    private fun requestNotificationPermission() {
        // The registered ActivityResultCallback gets the result of this request.

        if (shouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS
            )
        ) {
            // Skip only dismisses the dialog without launching, so permissionDenied stays false
            // and the next resume asks again.
            val onClickListener = DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        permissionLauncher.launch(
                            Manifest.permission.POST_NOTIFICATIONS
                        )
                    }

                    DialogInterface.BUTTON_NEGATIVE -> {
                        dialog?.dismiss()
                    }
                }
            }

            val builder = AlertDialog.Builder(this)
            builder.setMessage("Grant permission to show notification while reading messages ?")
                .setPositiveButton("Yes", onClickListener)
                .setCancelable(true)
                .setNegativeButton("Skip", onClickListener).show()
        } else {
            // Without a rationale, the system prompt launches directly; a permanent denial answers
            // false at once, which sets permissionDenied.
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Reads the default SharedPreferences; an absent key falls back to true for every setting
     * except "nameonly", which defaults to false. The targets are plain fields on NLService, so
     * the values reach the service only within this process.
     */
    private fun loadSettings() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        NLService.enabled = sharedPreferences.getBoolean("enabled", true)
        NLService.hedPhoneMode = sharedPreferences.getBoolean("headphoneMode", true)
        NLService.groupSupport = sharedPreferences.getBoolean("group", true)
        NLService.bluetoothOnly = sharedPreferences.getBoolean("bluetoothMode", true)
        NLService.nameOnly = sharedPreferences.getBoolean("nameonly", false)
        NLService.screenonRead = sharedPreferences.getBoolean("screenon", true)


    }

    override fun onPause() {
        super.onPause()
        // Reloading on pause keeps the NLService fields current when the user leaves, even if no
        // change callback fired.
        loadSettings()
    }


    override fun onResume() {
        // Runs before super.onResume, so a dialog or permission prompt can appear on each return
        // to the screen.
        checkNotificationAccess()
        super.onResume()
    }

    companion object {
        /**
         * The ID of the channel registered below; a different ID would create a separate channel
         * rather than change this one.
         */
        const val CHANNEL_ID = "VN_DEFAULT"
        const val NOTIFICATION_ID = 1
    }

    private fun createNotificationChannel() {
        val name = "VoiceNotification"
        val descriptionText = "Message Reading"
        // Default importance lets notifications on this channel make sound without appearing as
        // heads-up.
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
        }
        // Register the channel with the system
        val notificationManager =
            getSystemService(NotificationManager::class.java) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

}
