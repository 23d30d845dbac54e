/*
 * Robolectric tests for AgentGoogleAuthorization.open, which takes a flow object from the server,
 * returns a copy without its authorization_url and starts a browsable view intent for that URL.
 * The URL must be an https Google accounts address with no port, user info or fragment, and a
 * changed redirect host gets its own error. open launches only while the foreground check passes,
 * the ticket still matches the current identity and that flow has not been opened already. close()
 * lets an opened flow open again.
 */
package com.welrenor.mobile.ui

import android.app.Activity
import android.content.Intent
import com.welrenor.mobile.app
import com.welrenor.mobile.dashboard.AgentRepository
import com.welrenor.mobile.useServer
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentGoogleAuthorizationTest {
    private val server = MockWebServer()
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val repository by lazy { AgentRepository(app()) }
    /**
     * Read through the lambda on every open, so a test can switch it between calls.
     */
    private var foreground = true
    private val authorization by lazy { AgentGoogleAuthorization(activity, repository, { foreground }) { _, _ -> } }

    @After fun stop() = server.shutdown()

    private fun flow(url: String, id: String = "f1") = JSONObject().put("flow_id", id).put("authorization_url", url)

    /**
     * Takes the next started activity; null means open launched nothing.
     */
    private fun opened(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun opensAValidGoogleUrlOncePerTicket() {
        app().useServer(server)
        val ticket = repository.ticket()
        // The returned copy keeps flow_id but drops the URL.
        val copy = authorization.open(flow(GOOGLE), JSONObject(), ticket)
        assertFalse(copy.has("authorization_url"))
        assertEquals("f1", copy.getString("flow_id"))
        val intent = opened()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(GOOGLE, intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        // Same flow and ticket, so there is no second launch.
        authorization.open(flow(GOOGLE), JSONObject(), ticket)
        assertNull(opened())
        // Another flow, or the same after close(), opens again.
        authorization.open(flow(GOOGLE, "f2"), JSONObject(), ticket)
        authorization.close()
        authorization.open(flow(GOOGLE), JSONObject(), ticket)
        // Two launches are left: flow f2, and f1 again after close.
        assertEquals(2, generateSequence { opened() }.count())
    }

    @Test
    fun refusesInvalidUrls() {
        app().useServer(server)
        val ticket = repository.ticket()
        for (bad in listOf("http://accounts.google.com/x", "https://evil.example/x", "https://accounts.google.com:8443/x",
                "https://u@accounts.google.com/x", "https://accounts.google.com/x#f"))
            // Each is refused with the same message: http, another host, a port, user info and a
            // fragment.
            assertEquals(bad, "Google 授权地址无效，请重新连接",
                assertThrows(IllegalStateException::class.java) { authorization.open(flow(bad), JSONObject(), ticket) }.message)
        assertEquals("Google 授权回调地址无效，请重新连接", assertThrows(IllegalStateException::class.java) {
            // Changing only the redirect host gives the separate callback message.
            authorization.open(flow(GOOGLE.replace("api.example", "evil.example")), JSONObject(), ticket)
        }.message)
        // An empty URL is no error: nothing opens and the copy has no URL.
        assertFalse(authorization.open(flow(""), JSONObject(), ticket).has("authorization_url"))
        assertNull(opened())
    }

    @Test
    fun opensNothingOnceTheIdentityChangedOrInBackground() {
        app().useServer(server)
        val ticket = repository.ticket()
        foreground = false
        authorization.open(flow(GOOGLE), JSONObject(), ticket)
        assertNull(opened())
        foreground = true
        // A new token changes the identity, so the earlier ticket is stale.
        app().useServer(server, token = "token-8")
        assertFalse(repository.isIdentityCurrent(ticket))
        authorization.open(flow(GOOGLE), JSONObject(), ticket)
        assertNull(opened())
        // A fresh ticket opens f1, which shows the background call did not mark it as opened.
        authorization.open(flow(GOOGLE), JSONObject(), repository.ticket())
        assertEquals(GOOGLE, opened()!!.dataString)
    }

    private companion object {
        /**
         * The redirect_uri is percent-encoded and points at the agent's Google callback path on
         * api.example.
         */
        const val GOOGLE = "https://accounts.google.com/o/oauth2/v2/auth?client_id=c" +
            "&redirect_uri=https%3A%2F%2Fapi.example%2Fapi%2Fv1%2Fagent%2Fconnections%2Fgoogle%2Fcallback"
    }
}
