/*
 * Opens profile sessions that are tied to the account configuration in effect when they were
 * opened, taking the store's lock while doing so. open records the userId and config, and each
 * Session's isCurrent re-reads both under the same lock. Session.call checks isCurrent before and
 * after the request, so work for an account that has since changed fails with
 * IllegalStateException. summary falls back to an empty AccountProfile when no session opens.
 */
package com.welrenor.mobile.ui

import com.welrenor.mobile.platform.ConfigStore
import com.welrenor.shared.AccountClient
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject

class AccountProfileClient(
  private val store: ConfigStore,
  private val http: OkHttpClient,
) {
  fun open(): Session? =
    synchronized(store) {
      val owner = store.userId() ?: return null
      val config = store.load() ?: return null
      Session(AccountClient(http, config.baseUrl), config.token) {
        // Uses equality, so a reloaded but equal config still counts as current.
        synchronized(store) { store.userId() == owner && store.load() == config }
      }
    }

  @Throws(JSONException::class)
  fun summary(): JSONObject =
    open()?.read()?.summary()
      ?: AccountProfile().summary()

  class Session(
    private val client: AccountClient,
    private val token: String,
    val isCurrent: () -> Boolean,
  ) {
    fun read(): AccountProfile = call("GET")

    fun save(profile: AccountProfile): AccountProfile = call("PUT", profile.toJson())

    private fun call(method: String, body: JSONObject? = null): AccountProfile {
      check(isCurrent()) { "账号连接已变更" }
      val response =
        client.call(
          method = method,
          path = "/api/v1/me/profile",
          body = body,
          token = token,
        )
      // Discards the response if the account changed while the request was in flight.
      check(isCurrent()) { "账号连接已变更" }
      return AccountProfile.fromJson(JSONObject(response))
    }
  }
}
