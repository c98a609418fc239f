package com.alpha.voicenotification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the clicks on the control notification's buttons and hands them on to NLService's
 * ScreenReceiver as ACTION_STOP and ACTION_MUTE.
 */
class StopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            NLService.ACTION_STOP_CLICK -> context.sendBroadcast(Intent(NLService.ACTION_STOP))
            NLService.ACTION_MUTE_CLICK -> context.sendBroadcast(Intent(NLService.ACTION_MUTE))
        }
    }
}
