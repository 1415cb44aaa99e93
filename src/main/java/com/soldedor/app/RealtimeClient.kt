/*
 * Wraps an OkHttp WebSocket to one URL and forwards its events to a caller-supplied Listener.
 * Binary frames are decoded as UTF-8, so callers handle only strings. open starts a connection,
 * adding a bearer token when one is given. send and close act on the most recent socket: before
 * open or after close, send returns false and close does nothing.
 */
package com.soldedor.app

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class RealtimeClient(
    private val url: String,
    private val listener: Listener,
    private val okHttpClient: OkHttpClient = defaultClient
) {

    interface Listener {
        fun onOpen()
        fun onMessage(text: String)
        fun onFailure(t: Throwable)
        fun onClosed(code: Int, reason: String)
    }

    /**
     * Volatile, so a socket stored by open on one thread is seen by send or close on another.
     */
    @Volatile
    private var webSocket: WebSocket? = null

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            listener.onOpen()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            listener.onMessage(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            listener.onMessage(bytes.utf8())
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            listener.onClosed(code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            listener.onFailure(t)
        }
    }

    /**
     * Each call creates a new socket and stores it in place of any previous one, which is not
     * closed here. A null or blank token sends no Authorization header.
     */
    fun open(token: String?) {
        val requestBuilder = Request.Builder()
            .url(url)
        if (!token.isNullOrBlank()) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        webSocket = okHttpClient.newWebSocket(requestBuilder.build(), socketListener)
    }

    /**
     * Code 1000 is the WebSocket normal-closure code. The Listener's onClosed arrives later
     * through socketListener, after the reference has already been cleared.
     */
    fun close(code: Int = 1000, reason: String = "") {
        webSocket?.close(code, reason)
        webSocket = null
    }

    fun send(message: String): Boolean {
        // A true result means the message was queued, not that it was delivered. Without a socket,
        // the result is false.
        return webSocket?.send(message) ?: false
    }

    companion object {
        /**
         * Built lazily and shared by every instance that does not pass its own client. Pings every
         * 20 seconds, so a dead connection surfaces as onFailure.
         */
        private val defaultClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
    }
}
