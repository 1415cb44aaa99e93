/*
 * Runs a sticky foreground service that owns one realtime connection for incoming calls. onCreate
 * makes the notification channel and the client, and its listener turns an incoming_call message
 * into a CallActivity launch. Each onStartCommand first posts the foreground notification. An
 * accept or reject intent then sends an answer for its call id, and any other start closes the
 * connection and reopens it with the stored token. The client is set up in onCreate, which Android
 * runs before onStartCommand and onDestroy, so the lateinit field is always set when they use it.
 */
package com.soldedor.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONException
import org.json.JSONObject

class PersistentService : Service() {

    private lateinit var realtimeClient: RealtimeClient

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26; on older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                Constants.FOREGROUND_CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = getString(R.string.notification_channel_description)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        realtimeClient = RealtimeClient(Constants.getWsUrl(this), object : RealtimeClient.Listener {
            override fun onOpen() {
                Log.i(TAG, "Realtime connection open")
            }

            // Only {"type":"incoming_call","call_id":…,"call_url":…} is acted on.
            override fun onMessage(text: String) {
                // Text that is not a JSON object ends the call here with nothing done.
                val message = try { JSONObject(text) } catch (e: JSONException) { return }
                if (message.optString("type") != "incoming_call") return
                val callIntent = Intent(this@PersistentService, CallActivity::class.java).apply {
                    // A service is not an activity, so starting an activity from it needs a new
                    // task.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // A missing key gives the fallback null, so the extra is null.
                    putExtra("extra_call_id", message.optString("call_id", null))
                    putExtra("extra_call_url", message.optString("call_url", null))
                }
                startActivity(callIntent)
            }

            override fun onFailure(t: Throwable) {
                Log.w(TAG, "Realtime connection failed", t)
            }

            override fun onClosed(code: Int, reason: String) {
                Log.i(TAG, "Realtime connection closed: $code $reason")
            }
        })
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start, as startForegroundService requires.
        val notification = NotificationCompat.Builder(this, Constants.FOREGROUND_CHANNEL_ID)
            .setContentTitle(getString(R.string.persistent_notification_title))
            .setContentText(getString(R.string.persistent_notification_message))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build()
        // This runs before the action is handled, so a start that only sends an answer still posts
        // the notification in time.
        startForeground(Constants.FOREGROUND_NOTIFICATION_ID, notification)
        // When the system restarts the sticky service, the intent is null, so it falls through to
        // the reconnect branch.
        when (intent?.action) {
            "com.soldedor.app.ACTION_ACCEPT_CALL" -> answerCall("accept_call", intent)
            "com.soldedor.app.ACTION_REJECT_CALL" -> answerCall("reject_call", intent)
            else -> {
                // A plain start (MainActivity, or a restart) reconnects with the current token.
                realtimeClient.close()
                realtimeClient.open(Constants.getAuthToken(this))
            }
        }
        // If the process is killed, the system recreates the service and calls this again with a
        // null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        // The connection is closed before the service goes away.
        realtimeClient.close()
        super.onDestroy()
    }

    // JSONObject drops a null value, so a null call id is left out.
    private fun answerCall(type: String, intent: Intent) =
        realtimeClient.send(JSONObject().put("type", type).put("call_id", intent.getStringExtra("extra_call_id")).toString())

    companion object {
        private const val TAG = "PersistentService"
    }
}
