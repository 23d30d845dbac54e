package com.welrenor.shared

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The outbox drain loop, kept platform-neutral: pure OkHttp + [Outbox].
 *
 * Status codes:
 * - 2xx → delete uploaded row ids from the outbox.
 * - 400/422 (and 409 for self-reports) → dropped, counted into the
 *   result's dropped count. For samples a batch rejection does not tell
 *   us which row is bad, so we split the batch in half and retry each
 *   half (down to a single row) which identifies and drops the offender
 *   while still uploading the valid rows.
 * - 401 → mark [authFailed], stop the pass. A 403 on self-reports is
 *   tracked separately as [selfReportForbidden] — it does NOT set
 *   [authFailed], so samples are still uploaded.
 * - Any other non-2xx → stop the pass and retry the same items next
 *   cycle.
 *
 * [runOnce] is synchronized so only one pass drains the outbox at a time.
 */
class Uploader(
    private val client: OkHttpClient,
    private val outbox: Outbox,
    private val clock: Clock,
    private val log: Log = NullLog,
    private val batchSize: Int = 500,
) {
    /**
     * Volatile because other threads read these flags while runOnce holds the lock.
     */
    @Volatile
    var authFailed: Boolean = false
        private set

    /**
     * True once a self-report POST came back 403. Unlike [authFailed] it
     * does not keep samples from being uploaded. Cleared by a successful
     * self-report upload.
     */
    @Volatile
    var selfReportForbidden: Boolean = false
        private set

    /** Wall-clock millis of the last successful upload. */
    @Volatile
    var lastSuccessWallMs: Long? = null
        private set

    /** One drain pass; upload failures are reported in the result. */
    @Synchronized
    fun runOnce(cfg: ServerConfig): UploadResult {
        // A mismatched outbox returns ok=false with its row count as remaining, and nothing is
        // sent.
        if (!outbox.acceptsConfig(cfg)) {
            // The outbox belongs to a different server config; leave its rows alone.
            return UploadResult(0, 0, outbox.count(), false)
        }
        val run = Run()
        try {
            // Self-reports drain first, one at a time. A hard stop there
            // (transport failure, 401 or another error) skips the sample
            // queue; samples only run once the self-report channel has
            // drained or a 403 skipped it.
            if (uploadSelfReports(cfg, run)) {
                uploadSamples(cfg, run)
            }
        } catch (e: Exception) {
            // Outbox errors end the pass.
            log.warn("upload failed", e)
            run.ok = false
        }
        val remaining = try {
            outbox.count(QueueChannel.SAMPLE) + outbox.count(QueueChannel.SELF_REPORT)
        } catch (e: Exception) {
            log.warn("queue count failed", e)
            // A failed count reports zero remaining instead of failing the pass.
            0
        }
        // Idle passes with nothing sent, dropped or failed are not logged.
        if (run.sent > 0 || run.dropped > 0 || !run.ok) {
            log.info("upload: sent=${run.sent} dropped=${run.dropped} remaining=$remaining ok=${run.ok}")
        }
        return UploadResult(run.sent, run.dropped, remaining, run.ok)
    }

    /** Mutable accumulator for one [runOnce] pass. */
    private class Run {
        var sent: Int = 0
        var dropped: Int = 0
        var ok: Boolean = true
    }

    /** Drains [QueueChannel.SELF_REPORT] one item at a time. Returns true
     * when samples may proceed (the queue is now empty, or a 403 was
     * received). Returns false on a hard stop (transport failure, 401
     * auth failure or any other error) — the caller must NOT proceed to
     * samples.
     */
    private fun uploadSelfReports(cfg: ServerConfig, run: Run): Boolean {
        while (true) {
            // Rows are deleted only after their response, so a failure between POST and delete
            // resends them next cycle.
            val item = outbox.peek(QueueChannel.SELF_REPORT, 1).firstOrNull() ?: return true
            val code = post(cfg, SELF_REPORT_PATH, item.body)
            if (code == null) {
                run.ok = false // transport failure; caller skips samples
                return false
            }
            when {
                code in 200..299 -> {
                    outbox.delete(listOf(item.id))
                    run.sent++
                    selfReportForbidden = false
                    // Any 2xx on either channel clears authFailed, because the token was just
                    // accepted.
                    authFailed = false
                    lastSuccessWallMs = clock.wallMs()
                }
                // Rejected item: drop, keep draining.
                code == 409 || code == 400 || code == 422 -> {
                    outbox.delete(listOf(item.id))
                    run.dropped++
                    log.warn("self-report dropped: HTTP $code")
                }
                // 401: unauthenticated — stop everything, samples included.
                code == 401 -> {
                    authFailed = true
                    run.ok = false
                    log.warn("self-report rejected: HTTP 401")
                    return false // do NOT proceed to samples
                }
                // 403: the token may not post self-reports. This must not
                // set `authFailed`; it is surfaced via `selfReportForbidden`
                // and samples are still uploaded.
                code == 403 -> {
                    selfReportForbidden = true
                    // The pass still reports ok=false even if every sample afterwards succeeds.
                    run.ok = false
                    log.warn("self-report forbidden: HTTP 403")
                    // selfReportForbidden stays set until a self-report later returns 2xx; sample
                    // success does not clear it.
                    return true // proceed to samples
                }
                else -> {
                    run.ok = false
                    log.warn("self-report upload stopped: HTTP $code")
                    return false // do NOT proceed to samples
                }
            }
        }
    }

    private fun uploadSamples(cfg: ServerConfig, run: Run) {
        while (true) {
            val items = outbox.peek(QueueChannel.SAMPLE, batchSize)
            if (items.isEmpty()) return
            // Every sample stop leaves the peeked rows in place for the next cycle.
            if (!sendBatch(cfg, items, run)) return // stopped; retry next cycle
        }
    }

    /** Returns false to stop the pass (transient failure or auth failure). */
    private fun sendBatch(cfg: ServerConfig, items: List<QueuedItem>, run: Run): Boolean {
        val path = "/api/v1/devices/${cfg.deviceId}/samples"
        val code = post(cfg, path, ProtocolJson.sampleBatch(items.map { it.body }))
        if (code == null) {
            run.ok = false
            return false
        }
        when {
            code in 200..299 -> {
                outbox.delete(items.map { it.id })
                run.sent += items.size
                authFailed = false
                lastSuccessWallMs = clock.wallMs()
                return true
            }
            // Batch-level invalid input: split halves to isolate the
            // poison row(s); a single irreducible row is dropped.
            code == 400 || code == 422 -> {
                // A rejected batch is bisected: five rows split at mid 2 into [0,2) and [2,5). One
                // bad row in 500 costs about 19 POSTs, one per surviving half at each level.
                if (items.size > 1) {
                    val mid = items.size / 2
                    // Both halves must succeed for the pass to continue.
                    return sendBatch(cfg, items.subList(0, mid), run) &&
                        sendBatch(cfg, items.subList(mid, items.size), run)
                }
                // Only a single row reaches here, since halves of a batch larger than one are
                // never empty.
                outbox.delete(items.map { it.id })
                run.dropped += items.size
                log.warn("sample dropped: HTTP $code")
                // True lets uploadSamples peek again; the dropped row is gone, so the loop cannot
                // resend it.
                return true
            }
            // 401: unauthenticated. 403: the token may not post samples.
            // Either way the configured credential can't upload samples.
            code == 401 || code == 403 -> {
                // Unlike the self-report channel, 403 here does set authFailed.
                authFailed = true
                run.ok = false
                log.warn("sample upload rejected: HTTP $code")
                return false
            }
            else -> {
                run.ok = false
                log.warn("sample upload stopped: HTTP $code")
                return false
            }
        }
    }

    /** POSTs with the bearer token. Returns the HTTP code, or null when
     * the request failed before a response was received. */
    private fun post(cfg: ServerConfig, path: String, body: String): Int? {
        // Any exception while building or executing the request becomes null, which callers treat
        // as a transient stop.
        return try {
            val request = Request.Builder()
                .url(cfg.httpUrl(path))
                .header("Authorization", "Bearer ${cfg.token}")
                .post(body.toByteArray(Charsets.UTF_8).toRequestBody(JSON))
                .build()
            // The response is closed without reading its body; only the status code is needed.
            client.newCall(request).execute().use { response -> response.code }
        } catch (e: Exception) {
            log.warn("POST $path failed", e)
            null
        }
    }

    private companion object {
        const val SELF_REPORT_PATH = "/api/v1/state/self-reports"
        val JSON = "application/json".toMediaType()
    }
}
