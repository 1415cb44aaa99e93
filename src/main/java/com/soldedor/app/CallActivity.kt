/*
 * Shows an incoming-call screen that can appear over the lock screen and wake the display, taking
 * a call id and a call URL from the launching intent. Accepting opens MainActivity with the call
 * URL, or a fixed default when none was given, and sends an accept action carrying the call id to
 * PersistentService. Rejecting sends only the reject action. Both paths finish the activity
 * afterwards. onNewIntent replaces the stored id and URL, so a later button press acts on the
 * values from the most recent intent.
 */
package com.soldedor.app

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity

class CallActivity : ComponentActivity() {

    /**
     * Either value is null when its extra is absent. A null callUrl is replaced by
     * DEFAULT_CALL_URL on accept, while callId is forwarded unchanged, even when it is null.
     */
    private var callId: String? = null
    private var callUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        configureWindowFlags()
        callId = intent.getStringExtra("extra_call_id")
        callUrl = intent.getStringExtra("extra_call_url")
        findViewById<TextView>(R.id.callTitle).text = getString(R.string.incoming_call_message)
        findViewById<Button>(R.id.acceptButton).setOnClickListener { acceptCall() }
        findViewById<Button>(R.id.rejectButton).setOnClickListener { rejectCall() }
    }

    /**
     * Only the two fields change here. The title and the click listeners were set once in onCreate
     * and read the fields when clicked.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        callId = intent.getStringExtra("extra_call_id")
        callUrl = intent.getStringExtra("extra_call_url")
    }

    private fun configureWindowFlags() {
        // On API 27 and later, per-activity calls replace the deprecated window flags. Only the
        // older branch also sets FLAG_KEEP_SCREEN_ON.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            // With a null callback, no result of the dismiss request is reported back.
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        // Runs on every API level and lets the layout extend behind the system bars while keeping
        // its insets stable.
        window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    private fun acceptCall() {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP, if MainActivity already exists in the task, the activities above it
            // are removed and the intent is delivered to that instance rather than stacking
            // another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("extra_call_url", callUrl ?: DEFAULT_CALL_URL)
        }
        startActivity(launchIntent)

        val acceptIntent = Intent(this, PersistentService::class.java).apply {
            action = "com.soldedor.app.ACTION_ACCEPT_CALL"
            putExtra("extra_call_id", callId)
        }
        // Because this is a foreground-service start, on API 26 and later PersistentService must
        // call startForeground shortly after it receives the intent.
        androidx.core.content.ContextCompat.startForegroundService(this, acceptIntent)
        finish()
    }

    /**
     * Unlike acceptCall, this opens no UI; it only notifies the service and closes the screen.
     */
    private fun rejectCall() {
        val rejectIntent = Intent(this, PersistentService::class.java).apply {
            action = "com.soldedor.app.ACTION_REJECT_CALL"
            putExtra("extra_call_id", callId)
        }
        androidx.core.content.ContextCompat.startForegroundService(this, rejectIntent)
        finish()
    }

    companion object {
        private const val DEFAULT_CALL_URL = "https://app-host.example/call/active"
    }
}
