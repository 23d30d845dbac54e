/*
 * Sends JSON requests to the device API and drains the self-report outbox through them. call only
 * accepts paths under /api/v1/ and adds a bearer token when one is given. It reads at most 1 MiB
 * of the response, then either returns the text or throws AccountException with a user-facing
 * message. flushSelfReports uploads queued items in order and deletes each one the server accepts
 * or rejects as bad data. It stops at the first other failure.
 */
package com.welrenor.shared

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

// 响应体读取上限（字节）
private const val MAX_RESPONSE_BYTES = 1024L * 1024L

class AccountClient(private val http: OkHttpClient, private val baseUrl: String) {
    fun call(
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null,
    ): String {
        // 由调用点拼进 URL，但仍只可访问设备 API。
        require(path.startsWith("/api/v1/") && !path.contains(".."))
        val requestBuilder = Request.Builder().url(baseUrl.trimEnd('/') + path)
        if (token != null) requestBuilder.header("Authorization", "Bearer $token")
        // GET and DELETE go out without a body; any other method sends the given JSON, or "{}"
        // when body is null.
        val requestBody = if (method == "GET" || method == "DELETE") null
        else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())
        requestBuilder.method(method, requestBody)
        // 不跟随重定向，防 token 随凭据头外泄到任意 host
        val callClient = http.newBuilder().followRedirects(false).followSslRedirects(false).build()
        return callClient.newCall(requestBuilder.build()).execute().use { resp ->
            // 客户端流式校验，避免缺失或伪造的 Content-Length 把服务端数据全部读进内存。
            val src = resp.body?.source()
            val text = if (src != null) {
                // request(n) is true only when n bytes can be buffered, so a body of exactly
                // 1,048,576 bytes is read, while 1,048,577 throws before readUtf8 runs.
                if (src.request(MAX_RESPONSE_BYTES + 1)) throw IOException("服务器响应过大")
                src.readUtf8()
            } else ""
            if (!resp.isSuccessful) {
                val err = runCatching { JSONObject(text) }.getOrNull()
                // A body that isn't JSON, or has no error field, falls back to the status. For
                // example, a 502 with an HTML page gives code "http_502" and, through the else
                // branches, the message "操作未完成（502）".
                val code = err?.optString("error")?.takeIf { it.isNotBlank() } ?: "http_${resp.code}"
                val message = when (code) {
                    "authorization_pending" -> "等待手机确认"
                    "slow_down" -> "连接较忙，请稍后继续确认"
                    "access_denied" -> "操作已取消"
                    "expired_token" -> "绑定码已过期，请重新生成"
                    else -> err?.optString("detail")?.takeIf { it.isNotBlank() }
                        ?: when (resp.code) {
                            401 -> "登录已失效，请重新绑定设备"
                            403 -> "没有操作权限，或尚未获得邀请"
                            429 -> "操作过于频繁，请稍后重试"
                            else -> "操作未完成（${resp.code}）"
                        }
                }
                throw AccountException(resp.code, code, message)
            }
            text
        }
    }
}

/**
 * Uploads queued self-reports. Duplicate and invalid domain errors acknowledge the local item;
 * authentication and transport failures preserve it for the next run/config epoch. Uploads stop
 * as soon as the config epoch expires.
 */
fun flushSelfReports(http: OkHttpClient, queue: Outbox, config: ServerConfig) {
    val account = AccountClient(http, config.baseUrl)
    for (item in queue.peek(QueueChannel.SELF_REPORT, 100)) {
        if (!queue.acceptsConfig(config)) return
        try {
            account.call("POST", "/api/v1/state/self-reports", JSONObject(item.body), config.token)
            queue.delete(listOf(item.id))
        } catch (error: AccountException) {
            // Status 400, 409 or 422 drops the item so it is not retried; any other status ends
            // the run and leaves this and all later items queued.
            if (error.status in setOf(400, 409, 422)) queue.delete(listOf(item.id)) else return
        } catch (error: IOException) {
            return
        }
    }
}
