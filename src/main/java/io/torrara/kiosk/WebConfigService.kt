package io.torrara.kiosk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import android.webkit.CookieManager
import java.io.IOException

/**
 * The foreground service that runs the web panel ([ConfigWebServer] on port 8080) and the
 * LAN discovery handed to it, and stops both when destroyed.
 */
class WebConfigService : Service() {

    private var server: ConfigWebServer? = null

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Web panel", NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_globe)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Web panel on port $PORT")
                .build(),
        )
        val discovery = DiscoveryService(this, PORT)
        server = ConfigWebServer(PORT, this).also {
            it.discovery = discovery
            try {
                it.start()
            } catch (e: IOException) {
                Log.e(TAG, "Could not start the web panel on port $PORT", e)
            }
        }
        running = server
        discovery.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        running = null
        server?.discovery?.stop()
        server?.stop()
        server = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "WebConfigService"
        private const val PORT = 8080
        private const val CHANNEL = "web_panel"
        private const val NOTIFICATION_ID = 8080

        @Volatile
        private var running: ConfigWebServer? = null

        /**
         * Gives the app's own WebViews a session on the local server, as the
         * `session_token` cookie, so its pages need no password.
         */
        fun authoriseLocalWebViews() {
            val token = running?.issueLocalSession() ?: return
            CookieManager.getInstance().setCookie("http://127.0.0.1:$PORT", "session_token=$token; Path=/")
        }
    }
}
