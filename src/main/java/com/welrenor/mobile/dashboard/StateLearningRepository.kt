/*
 * Runs three calibration actions against the state API. Bootstrap reads models and the last week
 * of feedback, feedback posts a checked rating of one prediction, and withdraw deletes an entry by
 * id. Each request goes through a client that neither retries nor follows redirects. The stored
 * configuration must be unchanged both before sending and after the body is read.
 */
package com.welrenor.mobile.dashboard

import com.welrenor.mobile.PhoneApp
import com.welrenor.shared.ServerConfig

import java.io.IOException
import java.time.Instant
import java.util.UUID

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal class StateLearningRepository(private val app: PhoneApp) {
    /**
     * With retries and redirects off, a POST or DELETE is not resent after a connection failure,
     * and answers come only from the requested URL.
     */
    private val client = app.http.newBuilder()
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Missing or non-string payload keys raise JSONException, a malformed id raises
     * IllegalArgumentException, and an unknown action raises IllegalStateException.
     */
    @Throws(JSONException::class)
    fun dispatch(action: String, payload: JSONObject): Any {
        val config = app.configStore.load() ?: error("请先配置设备连接")
        val url = config.baseUrl.toHttpUrl()
        // Only plain HTTPS base URLs without credentials, query or fragment are accepted.
        require(url.isHttps && url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null)
        return when (action) {
            "learning.bootstrap" -> JSONObject()
                .put("models", request(config, "GET", "/models"))
                .put("feedback", request(config, "GET",
                    "/feedback?from=${Instant.ofEpochMilli(app.clock.wallMs()).minusSeconds(7 * 24 * 3600)}&limit=1000"))
            "learning.feedback" -> {
                val metric = payload.getString("metric")
                require(metric in setOf("energy", "focus", "stress", "load", "interruption_cost"))
                // The prediction id is parsed and re-printed as a UUID, so a malformed id throws
                // before any request is sent.
                val predictionId = UUID.fromString(payload.getString("prediction_id")).toString()
                val direction = payload.getString("direction")
                require(direction in setOf("high", "accurate", "low"))
                request(config, "POST", "/feedback", JSONObject()
                .put("metric", metric).put("prediction_id", predictionId).put("direction", direction))
            }
            "learning.withdraw" -> request(config, "DELETE", "/feedback/${UUID.fromString(payload.getString("id"))}")
            else -> error("不支持的校准操作")
        }
    }

    private fun request(config: ServerConfig, method: String, path: String, body: JSONObject? = null): Any {
        // The config is reloaded and compared with the one the action started with, so nothing is
        // sent after the stored configuration changes.
        check(app.configStore.load() == config) { "设备身份已切换，请刷新" }
        val builder = Request.Builder().url(config.httpUrl("/api/v1/state$path"))
            .header("Authorization", "Bearer ${config.token}")
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(body!!.toString().toRequestBody("application/json".toMediaType()))
            "DELETE" -> builder.delete()
        }
        val call = client.newCall(builder.build())
        return try {
            call.execute().use { response ->
                val source = response.body?.source()
                // Responses over 1 MiB are rejected.
                check(source == null || !source.request(1_048_577)) { "反馈记录过多，请稍后查看" }
                val text = source?.readUtf8().orEmpty()
                // This second comparison discards a reply that arrives after the configuration
                // changed during the call.
                check(app.configStore.load() == config) { "设备身份已切换，请刷新核对" }
                if (!response.isSuccessful) error(when (response.code) {
                    401, 403 -> "当前设备没有状态读取或自评写入权限"
                    422 -> "反馈与所选估计不匹配，请刷新后重试"
                    else -> "请求状态未核实，请刷新反馈记录核对"
                })
                // A blank body yields JSONObject.NULL. Otherwise the first JSON value is returned:
                // an object, array, string, number or boolean.
                if (text.isBlank()) JSONObject.NULL else JSONTokener(text).nextValue()
            }
        } catch (e: IOException) {
            // Writes get a message saying the outcome is unverified, since the server may have
            // applied the change before the connection failed.
            error(if (method == "GET") "暂时无法读取校准状态" else "反馈结果未核实，请查看记录后再操作")
        }
    }
}
