/*
 * Writes each message to Android's info log, tag CastEngine, prefixed mirror.
 */
package com.pridazo.demo.ui

import android.util.Log

/** Logs mirror events. */
internal object MirrorLogger : (String) -> Unit {
    override fun invoke(it: String) {
        Log.i("CastEngine", "mirror: $it")
    }
}
