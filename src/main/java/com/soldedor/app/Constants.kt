/*
 * Supplies shared configuration: the web and WebSocket base URLs and the stored auth token. Each
 * URL getter resolves in order: a value saved in the "midas_prefs" preferences, then an override
 * from an env.local file, then a hardcoded default. The env file is parsed at most once per
 * process, on the first URL lookup, into an in-memory map. Token reads and writes touch only
 * preferences and never trigger that load.
 */
package com.soldedor.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

object Constants {
    const val AUTH_TOKEN_PREF_KEY = "auth_token"
    const val FOREGROUND_CHANNEL_ID = "midas_realtime"
    const val FOREGROUND_NOTIFICATION_ID = 42

    private val DEFAULT_BASE_URL_WEB = "https://app-host.example"
    private val DEFAULT_WS_URL = "wss://app-host.example/realtime"
    /**
     * envLoaded marks that the one-time load has been attempted. envOverrides is written only by
     * loadEnvIfNeeded.
     */
    private val envLoaded = AtomicBoolean(false)
    private val envOverrides = mutableMapOf<String, String>()

    fun getBaseUrlWeb(context: Context): String {
        loadEnvIfNeeded(context)
        return preferences(context).getString("pref_base_url_web", null)
            ?: envOverrides["MIDAS_BASE_URL_WEB"]
            ?: DEFAULT_BASE_URL_WEB
    }

    fun getWsUrl(context: Context): String {
        loadEnvIfNeeded(context)
        return preferences(context).getString("pref_ws_url", null)
            ?: envOverrides["MIDAS_WS_URL"]
            ?: DEFAULT_WS_URL
    }

    fun getAuthToken(context: Context): String? {
        return preferences(context).getString(AUTH_TOKEN_PREF_KEY, null)
    }

    fun saveAuthToken(context: Context, token: String?) {
        // Passing a null token removes the key. apply() writes to disk asynchronously, but later
        // reads see the change immediately.
        preferences(context).edit().putString(AUTH_TOKEN_PREF_KEY, token).apply()
    }

    // Reads KEY=VALUE overrides once from the first readable env.local file.
    @Synchronized
    private fun loadEnvIfNeeded(context: Context) {
        // The flag is set before the file is read. If reading throws, no later call retries, and
        // lookups use whatever overrides were stored so far.
        if (envLoaded.compareAndSet(false, true)) {
            val candidates = listOf(
                context.getFileStreamPath("env.local"),
                File(context.applicationContext.filesDir, "env.local"),
                File(context.applicationInfo.dataDir, "env.local")
            )
            // Candidates are checked in list order. The first file that exists and is readable is
            // used, and the rest are ignored.
            val file = candidates.firstOrNull { it.exists() && it.canRead() }
            if (file != null) {
                file.readLines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") && it.contains("=") }
                    .forEach { line ->
                        val idx = line.indexOf("=")
                        // The line is split at the first "=", so "A=b=c" gives key A and value
                        // "b=c". A repeated key keeps its last value.
                        val key = line.substring(0, idx).trim()
                        val value = line.substring(idx + 1).trim()
                        envOverrides[key] = value
                    }
            }
        }
    }

    private fun preferences(context: Context): SharedPreferences {
        // Going through applicationContext means any Context passed in reaches the same preference
        // file.
        return context.applicationContext.getSharedPreferences("midas_prefs", Context.MODE_PRIVATE)
    }
}
