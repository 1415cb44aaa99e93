/*
 * Runs MainActivity, PersistentService and CallActivity together under Robolectric, with a
 * MockWebServer that accepts WebSocket upgrades. Robolectric only queues activity and service
 * starts, so each test takes them from the shadow application and drives the next component by
 * hand. What the server receives goes into a queue that the test reads with a timeout. Other
 * helpers write preferences directly and clear the env.local cache in Constants through
 * reflection.
 */
package com.soldedor.app

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString.Companion.encodeUtf8
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The app's jobs, with Robolectric as Android and MockWebServer as the realtime server.
@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * The server's thread fills this queue and nextEvent drains it, so the test can wait for a
     * frame that arrives on another thread.
     */
    private val events = LinkedBlockingQueue<String>()

    /**
     * Runs after each test so the next one gets a fresh port and response queue.
     */
    @After
    fun stopServer() = server.shutdown()

    // The next connection is sent these frames ("bytes:…" as a binary one); what it gets is an event.
    private fun serverSends(vararg frames: String) = server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // "bytes:" is six characters, so substring(6) turns "bytes:{…}" into "{…}" and sends
            // it as a binary frame.
            for (f in frames) if (f.startsWith("bytes:")) webSocket.send(f.substring(6).encodeUtf8()) else webSocket.send(f)
        }

        override fun onMessage(webSocket: WebSocket, text: String) { events.add("server got $text") }

        // Answering the close lets the client's close handshake finish instead of waiting out a
        // timeout.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
    }))

    /**
     * Returns null after 10 seconds, so a missing frame fails the assertion instead of hanging the
     * test.
     */
    private fun nextEvent() = events.poll(10, TimeUnit.SECONDS)

    // A ringing phone is locked (unlocked, Robolectric calls the null dismiss callback at once).
    private fun callScreen(intent: Intent) = Robolectric.buildActivity(CallActivity::class.java, intent)
        .also { shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true) }.setup()

    private fun call(id: String, url: String?) =
        Intent(app, CallActivity::class.java).putExtra("extra_call_id", id).putExtra("extra_call_url", url)

    private fun nextStartedActivity(): Intent {
        // The listener starts CallActivity from the socket thread, so this polls 200 times, 50 ms
        // apart, for up to about 10 seconds.
        for (i in 1..200) shadowOf(app).nextStartedActivity?.let { return it } ?: Thread.sleep(50)
        throw AssertionError("no activity started")
    }

    /**
     * Every service start in these tests must target PersistentService.
     */
    private fun nextStartedService(): Intent = shadowOf(app).nextStartedService.also {
        assertEquals(PersistentService::class.java.name, it.component!!.className)
    }

    /**
     * The shadow exposes lastLoadedUrl and the JavaScript bridges added to the WebView.
     */
    private fun webShell(intent: Intent) = shadowOf(
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().findViewById<WebView>(R.id.midasWebView)
    )

    /**
     * commit writes synchronously, so the value is already stored when Constants next reads it.
     */
    private fun setPreference(key: String, value: String) =
        app.getSharedPreferences("midas_prefs", Context.MODE_PRIVATE).edit().putString(key, value).commit()

    // env.local is read once a process, and one test process holds many apps: read it anew.
    private fun forgetEnv() {
        (field("envLoaded") as AtomicBoolean).set(false)
        (field("envOverrides") as MutableMap<*, *>).clear()
    }

    /**
     * get(null) reads the field as a static one.
     */
    private fun field(name: String) = Constants::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)

    @Test
    fun webShellStartsTheServiceWhichBringsUpCallsAndAnswersThem() {
        // MockWebServer answers upgrades in the order they are queued. The first, tokenless
        // connection gets no frames, and the call frames only reach the reconnect made after
        // sign-in.
        serverSends()
        // Text that isn't JSON, and other types, are passed over; a binary frame is read as text.
        serverSends("not json", """{"type":"presence"}""", """bytes:{"type":"incoming_call","call_id":"c1","call_url":"https://web.test/c1"}""")
        setPreference("pref_base_url_web", "http://localhost:1")
        setPreference("pref_ws_url", "ws://localhost:${server.port}/rt")

        val webView = webShell(Intent(app, MainActivity::class.java))
        assertEquals("http://localhost:1", webView.lastLoadedUrl)
        // The queued start from MainActivity is used to build the service, and startCommand opens
        // the first connection.
        val service = Robolectric.buildService(PersistentService::class.java, nextStartedService()).create().startCommand(0, 1).get()
        assertNull(server.takeRequest(10, TimeUnit.SECONDS)!!.getHeader("Authorization"))
        assertEquals(Constants.FOREGROUND_NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals(Constants.FOREGROUND_CHANNEL_ID, shadowOf(service).lastForegroundNotification.channelId)

        // Signed in, the web app hands over its token, and the service reconnects with it.
        val saveAuthToken = webView.getJavascriptInterface("MidasAndroid").let { bridge ->
            { token: String? -> bridge.javaClass.getMethod("saveAuthToken", String::class.java).invoke(bridge, token) }
        }
        saveAuthToken("token-1")
        // saveAuthToken queued another start, and handing it to onStartCommand makes the service
        // reconnect with token-1.
        service.onStartCommand(nextStartedService(), 0, 2)
        assertEquals("Bearer token-1", server.takeRequest(10, TimeUnit.SECONDS)!!.getHeader("Authorization"))

        val call = nextStartedActivity()
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        // Only the incoming_call frame started an activity, so the non-JSON and presence frames
        // were ignored.
        assertNull(shadowOf(app).nextStartedActivity)
        val screen = callScreen(call).get()
        assertEquals(app.getString(R.string.incoming_call_message), screen.findViewById<TextView>(R.id.callTitle).text)
        screen.findViewById<View>(R.id.acceptButton).performClick()
        assertTrue(screen.isFinishing)
        // Accepting queued a service start with the accept action, which is delivered here so the
        // answer is sent.
        service.onStartCommand(nextStartedService(), 0, 3)
        assertEquals("""server got {"type":"accept_call","call_id":"c1"}""", nextEvent())
        assertEquals("https://web.test/c1", webShell(nextStartedActivity()).lastLoadedUrl)
        // The shell opened for the call starts the service again with no action.
        assertNull(nextStartedService().action)

        // A reject with a null URL still sends its call id.
        callScreen(call("c2", null)).get().findViewById<View>(R.id.rejectButton).performClick()
        service.onStartCommand(nextStartedService(), 0, 4)
        assertEquals("""server got {"type":"reject_call","call_id":"c2"}""", nextEvent())

        // A null token clears the stored one.
        saveAuthToken(null)
        assertNull(Constants.getAuthToken(app))
        service.onDestroy()
    }

    @Test
    fun aNewerCallReplacesIdAndUrl() {
        // newIntent hands a second call to the screen that is already open. Accepting then uses
        // c2's id, and because c2 has no URL the page comes from a fixed address, not from c1's
        // URL.
        callScreen(call("c1", "https://web.test/c1")).newIntent(call("c2", null)).get()
            .findViewById<View>(R.id.acceptButton).performClick()
        assertEquals("c2", nextStartedService().getStringExtra("extra_call_id"))
        assertEquals("https://app-host.example/call/active", webShell(nextStartedActivity()).lastLoadedUrl)
    }

    @Test
    fun urlsComeFromPreferenceThenEnvLocalThenDefault() {
        // Clears values an earlier read may have cached, so this test sees only the files it
        // writes.
        forgetEnv()
        // Other apps can write the external files folder: an env.local there is not read.
        File(app.getExternalFilesDir(null), "env.local").writeText("MIDAS_BASE_URL_WEB=http://localhost:3")
        // With no preference and no env.local in internal storage, the built-in default is
        // returned.
        assertEquals("https://app-host.example", Constants.getBaseUrlWeb(app))

        // The comment line and the spaces around "=" must both be tolerated, as the next
        // assertions show.
        File(app.filesDir, "env.local").writeText("# local\nMIDAS_BASE_URL_WEB = http://localhost:1\nMIDAS_WS_URL=ws://localhost:1/rt\n")
        forgetEnv()
        assertEquals("http://localhost:1", Constants.getBaseUrlWeb(app))
        assertEquals("ws://localhost:1/rt", Constants.getWsUrl(app))

        // A preference wins over env.local.
        setPreference("pref_ws_url", "ws://localhost:2")
        assertEquals("ws://localhost:2", Constants.getWsUrl(app))
        // Leaves no cached env.local values for later tests.
        forgetEnv()
    }

    @Test
    fun realtimeClientSendsNothingWhenNotOpen() {
        val client = RealtimeClient("ws://localhost:1/rt", object : RealtimeClient.Listener {
            override fun onOpen() {}
            override fun onMessage(text: String) {}
            override fun onFailure(t: Throwable) {}
            override fun onClosed(code: Int, reason: String) {}
        })
        // The client was never opened, so send reports false.
        assertFalse(client.send("hello"))
    }
}
