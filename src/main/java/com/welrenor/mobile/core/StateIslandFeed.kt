/*
 * Fetches the state outlook over HTTP and maps the outcome to an IslandRead. read builds one
 * blocking call and stores it in a volatile field so cancel, from another thread, can abort it.
 * Any failure, cancellation or oversized body becomes Offline.
 */
package com.welrenor.mobile.core

import com.welrenor.shared.ServerConfig

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

internal class StateIslandFeed(client: OkHttpClient) {
    /**
     * The derived client shares the given client's setup, and the 12-second limit spans the whole
     * call, including reading the body.
     */
    private val http = client.newBuilder().callTimeout(12, TimeUnit.SECONDS).build()

    @Volatile
    private var active: Call? = null

    fun cancel() {
        active?.cancel()
    }

    fun read(
        config: ServerConfig,
        permitted: () -> Boolean = { true },
    ): IslandRead {
        val call = http.newCall(Request.Builder()
            .url(config.httpUrl("/api/v1/state/outlook"))
            .header("Authorization", "Bearer ${config.token}")
            .header("Accept", "application/json")
            .get()
            .build())
        // The call is stored before the permission check, so a cancel during that check still
        // reaches it.
        active = call
        return try {
            if (!permitted()) {
                call.cancel()
                return IslandRead.Offline
            }
            val response = call.execute()
            response.use {
                if (!response.isSuccessful) {
                    // A 4xx code keeps its number, so 404 gives Unavailable(404); 5xx and other
                    // failures give Offline.
                    if (response.code in 400..499) IslandRead.Unavailable(response.code) else IslandRead.Offline
                } else {
                    val source = response.body?.source() ?: return IslandRead.Offline
                    // Bodies larger than 256 KiB are treated as unreadable.
                    if (source.request(256 * 1024 + 1L)) {
                        IslandRead.Offline
                    } else {
                        IslandRead.Available(IslandSnapshot.fromOutlook(JSONObject(source.readUtf8())))
                    }
                }
            }
        } catch (e: IOException) {
            IslandRead.Offline
        } catch (e: JSONException) {
            IslandRead.Offline
        } finally {
            // The identity check leaves alone a newer call that another thread stored meanwhile.
            if (active === call) active = null
        }
    }
}
