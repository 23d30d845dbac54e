package com.welrenor.mobile.core

import java.io.File
import java.io.IOException

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.HashingSink
import okio.blackholeSink
import okio.buffer
import okio.sink
import okio.source

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the phone app's release feed, a plain JSON document:
 *
 * ```
 * GET {baseUrl}/phone/{packageName}/releases.json
 * {"releases": [{"code": 71, "version": "0.3.17", "sha256": "<64 hex>", "size": 123,
 *                "url": "<apk URL, absolute or relative to baseUrl>", "notes": "..."}]}
 * ```
 *
 * A relative `url` is resolved against [baseUrl] like a link. Other fields, such as `notes`, are
 * ignored.
 */
class PhoneReleaseFeed(private val http: OkHttpClient, private val baseUrl: HttpUrl) {

    /**
     * Returns the release with the highest code above [installedCode], or null when there is none.
     * A non-2xx answer or a malformed feed throws IOException.
     */
    fun check(installedCode: Long, packageName: String): PhoneRelease? {
        val url = baseUrl.newBuilder()
            .addPathSegment("phone")
            .addPathSegment(packageName)
            .addPathSegment("releases.json")
            .build()
        val text = http.newCall(Request.Builder().url(url).header("Accept", "application/json").get().build())
            .execute()
            .use { response ->
                if (!response.isSuccessful) throw IOException("release feed answered ${response.code}")
                response.body?.string() ?: throw IOException("release feed has no body")
            }
        val releases = try {
            val items = JSONObject(text).getJSONArray("releases")
            (0 until items.length()).map { release(items.getJSONObject(it)) }
        } catch (e: JSONException) {
            throw IOException("malformed release feed", e)
        }
        return releases.filter { it.code > installedCode }.maxByOrNull { it.code }
    }

    /**
     * Streams the apk of [release] into [file], reporting 0..100 percent. A non-2xx answer or a
     * body whose size is not [PhoneRelease.size] throws IOException, and the file is then deleted.
     */
    fun download(release: PhoneRelease, file: File, progress: (Int) -> Unit) {
        try {
            http.newCall(Request.Builder().url(release.url).get().build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("apk download answered ${response.code}")
                val body = response.body ?: throw IOException("apk download has no body")
                val source = body.source()
                var written = 0L
                var reported = 0
                progress(0)
                file.sink().buffer().use { out ->
                    while (true) {
                        val read = source.read(out.buffer, 64 * 1024L)
                        if (read == -1L) break
                        written += read
                        if (written > release.size) throw IOException("apk is larger than ${release.size} bytes")
                        out.emitCompleteSegments()
                        // Only changes are reported, at most 101 calls per download.
                        val percent = (written * 100 / release.size).toInt()
                        if (percent != reported) {
                            reported = percent
                            progress(percent)
                        }
                    }
                }
                if (written != release.size) throw IOException("apk has $written bytes, expected ${release.size}")
            }
        } catch (e: Exception) {
            file.delete()
            throw e
        }
    }

    /** True when [file] exists with the release's size and SHA-256 (hex compared ignoring case). */
    fun matches(release: PhoneRelease, file: File): Boolean {
        if (!file.isFile || file.length() != release.size) return false
        val hash = HashingSink.sha256(blackholeSink()).use { sink ->
            file.source().buffer().use { it.readAll(sink) }
            sink.hash.hex()
        }
        return hash.equals(release.sha256, ignoreCase = true)
    }

    private fun release(item: JSONObject): PhoneRelease {
        val sha256 = item.getString("sha256")
        // The digest names the staged file, so anything but 64 hex digits is refused.
        if (!SHA256.matches(sha256)) throw JSONException("invalid sha256")
        val url = baseUrl.resolve(item.getString("url")) ?: throw JSONException("invalid url")
        return PhoneRelease(item.getLong("code"), item.getString("version"), sha256, item.getLong("size"), url)
    }

    private companion object {
        val SHA256 = Regex("[0-9a-fA-F]{64}")
    }
}
