/*
 * Writes each message to Android's info log, tag CastEngine, prefixed mirror-hls.
 */
package com.pridazo.demo.ui

import android.util.Log

/** Logs HLS mirror events. */
internal object HlsLogger : (String) -> Unit {
    override fun invoke(it: String) {
        Log.i("CastEngine", "mirror-hls: $it")
    }
}
