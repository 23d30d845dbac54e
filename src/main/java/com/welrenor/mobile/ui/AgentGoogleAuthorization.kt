/*
 * Launches Google OAuth pages in a browser for agent connector flows, at most once per ticket and
 * flow id. open throws unless authorization_url is HTTPS on accounts.google.com with the default
 * port, no user info and no fragment, and its redirect_uri is accepted by ClientEndpoint. The
 * launch is posted to the UI thread and gated on activity state, foreground and identity. A failed
 * launch frees the key and publishes an error. close forgets all keys so flows can open again.
 */
package com.welrenor.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.welrenor.mobile.dashboard.AgentRepository
import com.welrenor.shared.ClientEndpoint

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

internal class AgentGoogleAuthorization(
    private val activity: Activity,
    private val repository: AgentRepository,
    private val foreground: () -> Boolean,
    private val publish: (JSONObject, Long) -> Unit
) {
    /**
     * A concurrent set, since contains runs on the caller's thread while add and remove run on the
     * UI thread.
     */
    private val openedFlows = ConcurrentHashMap.newKeySet<String>()

    fun close() = openedFlows.clear()

    fun open(flow: JSONObject, context: JSONObject, ticket: Long): JSONObject {
        // Ticket 7 and flow_id "abc" give key "7:abc"; a missing flow_id gives "7:".
        val url = flow.optString("authorization_url"); val key = "$ticket:${flow.optString("flow_id")}"
        if (url.isNotBlank() && !openedFlows.contains(key)) {
            val uri = Uri.parse(url)
            if (uri.scheme != "https" || uri.host != "accounts.google.com" || uri.userInfo != null || uri.fragment != null || (uri.port != -1 && uri.port != 443))
                throw IllegalStateException("Google 授权地址无效，请重新连接")
            if (!ClientEndpoint("https://api.example").acceptsOAuthRedirect(uri.getQueryParameter("redirect_uri").orEmpty())) throw IllegalStateException("Google 授权回调地址无效，请重新连接")
            activity.runOnUiThread {
                // add comes last, so a flow is marked only once every check passes; a second open
                // queued before this block runs gets false from add and launches nothing.
                if (!activity.isFinishing && !activity.isDestroyed && foreground() && repository.isIdentityCurrent(ticket) && openedFlows.add(key))
                    try { activity.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)) }
                    catch (e: Exception) { openedFlows.remove(key); publish(JSONObject().put("bot_id", context.optString("bot_id")).put("connector", context.optString("connector")).put("error", "无法打开 Google 授权页面，请确认已安装浏览器后重试"), ticket) }
            }
        }
        // Copies through toString so the caller's flow keeps its URL while the returned one has
        // none.
        return JSONObject(flow.toString()).apply { remove("authorization_url") }
    }
}
