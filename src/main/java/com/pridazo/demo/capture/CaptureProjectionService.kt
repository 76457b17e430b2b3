package com.pridazo.demo.capture

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** The foreground service (type mediaProjection) that keeps a capture alive. */
class CaptureProjectionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun isForeground(): Boolean = throw NotImplementedError("issue 6: capture service")

        fun stop(context: Context): Unit = throw NotImplementedError("issue 6: capture service")
    }
}
