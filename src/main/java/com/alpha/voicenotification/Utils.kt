/*
 * App-wide constants: log tag, local broadcast action names and a preference key.
 */
package com.alpha.voicenotification

object Utils {
    const val TAG = "VoiceNotification"

    const val INSERT_NAME = "com.alpha.voicenotification.INSERT_NAME"

    const val INSERT_DUPLICATE = "com.alpha.voicenotification.INSERT_DUPLICATE"

    const val FILTER_SP_KEY = "READ_FILTER"
}
