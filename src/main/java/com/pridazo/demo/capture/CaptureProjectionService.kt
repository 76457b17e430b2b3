package com.pridazo.demo.capture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.pridazo.demo.R

/**
 * The foreground service that keeps a capture alive while casting: of type mediaProjection after
 * the user's consent, of type microphone for the submix and the microphone, which have none.
 */
class CaptureProjectionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        val n = builder.setContentTitle(getString(R.string.app_name)).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true).build()
        val type = if (intent?.getBooleanExtra(EXTRA_MICROPHONE, false) == true) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, n, type)
        else startForeground(ID, n)
        foreground = true
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        foreground = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "capture"
        private const val ID = 1
        private const val EXTRA_MICROPHONE = "microphone"
        @Volatile private var foreground = false

        /** Whether the service has promoted itself to the foreground. */
        fun isForeground(): Boolean = foreground

        /** Starts the service; [microphone] for a capture without a projection (Android 14 refuses that type without consent). */
        fun start(context: Context, microphone: Boolean = false) {
            val i = Intent(context, CaptureProjectionService::class.java).putExtra(EXTRA_MICROPHONE, microphone)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i) else context.startService(i)
        }

        fun stop(context: Context) {
            foreground = false
            context.stopService(Intent(context, CaptureProjectionService::class.java))
        }
    }
}
