package com.welrenor.mobile

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welrenor.shared.ServerConfig
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The app Robolectric created for this test, after PhoneApp.onCreate. */
internal fun app(): PhoneApp = RuntimeEnvironment.getApplication() as PhoneApp

/** Stores a config pointing at [server], as the settings screen saves one, and resets the account. */
internal fun PhoneApp.useServer(server: MockWebServer, deviceId: Long = 7, token: String = "token-7"): ServerConfig {
    val config = ServerConfig(server.url("/").toString().trimEnd('/'), deviceId, token)
    synchronized(configStore) { configStore.save(config) }
    resetAccount()
    return config
}

/** Puts [client] in place of PhoneApp's private OkHttp client, which every request of the app goes through. */
internal fun PhoneApp.replaceHttpClient(client: OkHttpClient) {
    PhoneApp::class.java.getDeclaredField("http").apply { isAccessible = true }.set(this, client)
}

/** Sends every request of the app, whatever its host (the update feed's fixed one too), to [server] over plain http. */
internal fun PhoneApp.routeAllRequestsTo(server: MockWebServer) = replaceHttpClient(
    OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build(),
)

/**
 * A MockWebServer answer that upgrades to a WebSocket and plays the server's end: it hands the open
 * socket to [opened] and every text message to [received], and closes when the app closes.
 */
internal fun webSocketUpgrade(opened: (WebSocket) -> Unit, received: (String) -> Unit): MockResponse =
    MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = opened(webSocket)
        override fun onMessage(webSocket: WebSocket, text: String) = received(text)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    })

/**
 * Waits until [condition] holds, trying again every 10 ms after running the main looper's due tasks;
 * fails with "timed out: [what]" once [timeoutMs] of real time have passed.
 */
internal fun await(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!condition()) {
        if (System.nanoTime() >= end) throw AssertionError("timed out: $what")
        Thread.sleep(10)
        ShadowLooper.idleMainLooper()
    }
}

/** Waits as [await] does until [get] gives a value, and returns it. */
internal fun <T : Any> awaitValue(what: String = "value", timeoutMs: Long = 10_000, get: () -> T?): T {
    var value: T? = null
    await(what, timeoutMs) { value = get(); value != null }
    return value!!
}

/** [root] and the views below it that are visible: a view that is not VISIBLE hides its whole subtree. */
internal fun visibleViews(root: View): List<View> = if (root.visibility != View.VISIBLE) emptyList() else
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visibleViews(group.getChildAt(it)) } } ?: emptyList())

/** The texts of the visible TextViews (buttons included) in this activity's window, in tree order. */
internal fun Activity.visibleTexts(): List<String> =
    visibleViews(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

/** The first visible TextView in this activity's window that shows exactly [text]. */
internal fun Activity.viewWithText(text: String): TextView =
    visibleViews(window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }

/**
 * Clicks the first visible clickable view in this activity's window that shows [label] as its text
 * or has it as its spoken label (content description); with [spokenLabelStart] the spoken label need
 * only start with [label], as for action rows that speak their title and value together.
 */
internal fun Activity.clickLabelled(label: String, spokenLabelStart: Boolean = false) = visibleViews(window.decorView).first {
    val spoken = it.contentDescription?.toString()
    it.isClickable && ((it as? TextView)?.text?.toString() == label ||
        spoken == label || (spokenLabelStart && spoken?.startsWith(label) == true))
}.performClick()

/** The objects of this JSON array, in order. */
internal fun JSONArray.jsonObjects(): List<JSONObject> = List(length()) { getJSONObject(it) }
