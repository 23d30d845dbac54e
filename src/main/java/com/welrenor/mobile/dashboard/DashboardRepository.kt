package com.welrenor.mobile.dashboard

import android.util.AtomicFile
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.core.DashboardAuthorization
import com.welrenor.mobile.core.DashboardCachePolicy
import com.welrenor.mobile.core.DashboardDaily
import com.welrenor.mobile.core.DashboardWindow
import com.welrenor.shared.ServerConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Instance state covers only cancellation and the HTTP client; cached results and authorization
 * records live on disk and in the companion map, which every instance shares.
 */
class DashboardRepository(private val app: PhoneApp) {
    /**
     * One server request: metric, algorithm, from and to become URL parameters, while day and
     * dayStart are only used to summarize stateDaily rows.
     */
    private data class Query(
        val field: String,
        val path: String,
        val metric: String? = null,
        val from: Instant? = null,
        val to: Instant? = null,
        val algorithm: String? = null,
        val day: String? = null,
        val dayStart: Instant? = null,
    ) {
        /**
         * Identifies a query's rows in the times map. A plain query gives its field, e.g. "units",
         * and states with metric load gives "states:load". A stateDaily query for metric m, day D
         * and algorithm A gives "stateDaily:m:D:A", the same form load writes for the chosen
         * date's summaries.
         */
        val key: String get() = if (metric == null) this.field else "${this.field}:$metric${day?.let { ":$it" }.orEmpty()}${if (this.field == "stateDaily") ":${algorithm.orEmpty()}" else ""}"
    }

    /**
     * Status 200 means a value of the expected shape. 0 means no answer or a cancelled call, 408
     * the session deadline, 206 a page still full after splitting, 400 an unbuildable URL and 502
     * an unreadable body; any other code is the HTTP status.
     */
    private data class Fetched(val query: Query, val value: Any? = null, val status: Int = 200)

    /**
     * data is the stored result, and times maps each Query.key to the time its rows were loaded.
     */
    private data class CacheEntry(val data: JSONObject, val times: JSONObject)

    /**
     * Shared by every fetch of one load. The 65-second deadline starts when the session is
     * created, and calls holds the requests in flight so that expire can cancel them. rejected
     * records a 401, and deniedAreas collects the areas answered with 403.
     */
    private class LoadSession(val ticket: Long) {
        val deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(65)
        val calls = ConcurrentHashMap.newKeySet<Call>()
        val expired = AtomicBoolean()
        val rejected = AtomicBoolean()
        val deniedAreas = ConcurrentHashMap.newKeySet<String>()
        /**
         * Clamped at zero, so timedOut turns true once the deadline passes, even before expire has
         * run.
         */
        fun remainingNanos() = maxOf(deadlineNanos - System.nanoTime(), 0L)
        fun timedOut() = expired.get() || remainingNanos() == 0L
        fun expire() {
            expired.set(true)
            calls.forEach { it.cancel() }
        }
    }

    /**
     * Each load keeps the value read at its start as its ticket; cancel increments it, so every
     * later checkActive in that load throws.
     */
    private val generation = AtomicLong()
    /**
     * Calls of all loads of this instance, so cancel can stop them without knowing the sessions.
     */
    private val active = ConcurrentHashMap.newKeySet<Call>()
    /**
     * Results are written only to this directory; the legacy directory is read, migrated from and
     * cleared.
     */
    private val cacheDir = File(app.cacheDir, "dashboard-v3-first")
    private val legacyCacheDir = File(app.cacheDir, "dashboard-v2-daily")
    /**
     * Each call is capped at 20 seconds, and fetch shortens the cap further to the time the
     * session has left.
     */
    private val client = app.http.newBuilder()
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    // Invalidates every running load and cancels the calls still in flight.
    fun cancel() {
        // The counter is raised before the calls are cancelled, so a load woken by a cancelled
        // call already holds a stale ticket and throws instead of recording a failure.
        generation.incrementAndGet()
        active.forEach { it.cancel() }
    }

    @Throws(IOException::class, InterruptedException::class, NoSuchAlgorithmException::class, ExecutionException::class, JSONException::class)
    fun load(date: String, days: Int = 1): JSONObject {
        val ticket = generation.get()
        val session = LoadSession(ticket)
        val zone = ZoneId.systemDefault()
        // Every area starts empty, so each early return still hands back the full shape.
        val output = emptyResult(date, zone.id)
        val errors = output.getJSONArray("errors")
        // A date or day count that fails to parse returns the empty result with one error instead
        // of throwing.
        val window = try {
            DashboardWindow.parse(date, days, zone)
        } catch (_: Exception) {
            errors.put(error("date", 400, "请选择有效日期和 1 至 7 天范围"))
            return output
        }
        // Single-day window of the chosen date; most network reads cover only this day, whatever
        // the value of days.
        val daily = DashboardWindow.parse(date, 1, zone)
        // Early returns keep this value, e.g. 3 for a three-day request. The full path later
        // overwrites it with 7 or 1.
        output.put("availableDays", if (days == 7) 1 else days)
        val config = app.configStore.load()
        if (config == null) {
            errors.put(error("config", 401, "请先设置服务器地址、设备编号和设备令牌"))
            return output
        }
        val identity = identity(config)
        // Computed now, so the result is stored under the configuration the load started with.
        val cacheFile = cacheFile(config, date, days, zone)
        // Read under the lock. For days 1 a stored week file may serve as well, and because
        // strictWeek is false a 7-day request may get a week entry that only counts as one day.
        val memory = synchronized(CACHE_LOCK) { matchingCache(config, date, days, zone, false, true) }
        val cached = memory?.data
        // Per-query load times of that entry; they date any rows taken from it.
        val previousTimes = memory?.times ?: JSONObject()
        val successful = linkedSetOf<String>()
        val times = JSONObject()
        val fallbackTimes = mutableListOf<String>()
        val blocked = linkedSetOf<String>()
        // One timestamp for every query that this load gets answered with 200.
        val refreshTime = output.getString("loadedAt")

        // The snapshot is fetched first; an authentication failure or an
        // unreachable server ends the load here.
        val snapshotQuery = Query("snapshot", "/api/v1/snapshot")
        val snapshot = fetch(config, snapshotQuery, session)
        if (snapshot.status == 401) {
            errors.put(error("config", 401, "设备令牌无效或已撤销，请检查连接设置"))
            return synchronized(CACHE_LOCK) { authorization(identity).trim(output) }
        }
        // Before showing the cache, the load must still be current and the configuration
        // unchanged. The cache is used only when the stored authorization is not invalid.
        if (snapshot.status == 0) {
            checkActive(ticket)
            if (app.configStore.load() != config) throw CancellationException()
            return synchronized(CACHE_LOCK) {
                if (cached != null && !authorization(identity).invalid) {
                    authorization(identity).trim(cached)
                        .put("cached", true).put("fromCache", false)
                        .put("cachedAt", cached.optString("cachedAt", cached.optString("loadedAt")))
                        .put("errors", JSONArray().put(error("snapshot", 0, "暂时无法连接服务器，正在显示本机缓存")))
                } else {
                    authorization(identity).trim(output)
                        .put("errors", JSONArray().put(error("snapshot", 0, "暂时无法连接服务器，尚无本机缓存")))
                }
            }
        }
        // The snapshot takes the same path as every other answer, so a 403 or another failure is
        // recorded and may fall back to the cached snapshot.
        applyFetched(ticket, errors, blocked, cached, previousTimes, fallbackTimes, times, refreshTime, successful, output, snapshot)
        if (snapshot.status == 200 && snapshot.value is JSONObject) {
            val value = snapshot.value
            successful += "snapshot"
            // A null field in the snapshot means the device may not read that area. The area is
            // blocked, its queries below are skipped and the denial is stored at once. For
            // example, a null schedule blocks events, which also drops the calendars query.
            listOf("state" to "states", "health" to "health", "schedule" to "events").forEach { (field, resourceArea) ->
                if (value.isNull(field)) {
                    blocked += resourceArea
                    // Daily summaries are derived from the state records.
                    if (resourceArea == "states") blocked += "stateDaily"
                    errors.put(error(resourceArea, 403, "手机尚未获得${label(resourceArea)}读取授权"))
                    session.deniedAreas += DashboardAuthorization.area(resourceArea)
                    recordDenied(config, resourceArea, 403)
                } else {
                    successful += DashboardAuthorization.area(resourceArea)
                }
            }
            // A present authorizations field counts as proof of access to connectors.
            if (!value.isNull("authorizations")) successful += "connectors"
        }

        // At this point blocked holds only the areas denied in the snapshot; 403 answers to these
        // queries are added while the results are applied.
        val queries = buildList {
            if ("events" !in blocked) {
                add(Query("events", "/api/v1/schedule/events", from = daily.from, to = daily.to))
                add(Query("calendars", "/api/v1/schedule/calendars"))
            }
            // The outlook is requested only when the chosen date is today in the system zone.
            if ("states" !in blocked && daily.date == LocalDate.now(zone)) {
                add(Query("stateOutlook", "/api/v1/state/outlook"))
            }
            if ("states" !in blocked) {
                STATE_METRICS.forEach { metric ->
                    val from = if (metric == "focus_episode") daily.sleepFrom else daily.from
                    add(Query("states", "/api/v1/state/records", metric, from, daily.to))
                }
            }
            if ("health" !in blocked) {
                HEALTH_METRICS.forEach { metric ->
                    val from = if (metric == "sleep") DashboardWindow.parse(date, 7, zone).sleepFrom else daily.from
                    add(Query("health", "/api/v1/health/records", metric, from, daily.to))
                }
            }
            // Units and connectors are requested whatever the snapshot said.
            add(Query("units", "/api/v1/l1/units"))
            add(Query("connectors", "/api/v1/connectors"))
            // The earlier days of the window are read as per-day state summaries.
            if ("states" !in blocked) for (offset in days - 1 downTo 1) {
                // For days 3 the offsets are 2 and then 1, so the two earlier days are queried,
                // oldest first, with one query per DashboardDaily.series pair. The chosen date
                // itself is summarized later from this load's states rows.
                val offsetDay = DashboardWindow(window.date.minusDays(offset.toLong()), 1, zone)
                DashboardDaily.series.forEach { (metric, algorithm) ->
                    add(Query("stateDaily", "/api/v1/state/records", metric, offsetDay.from, offsetDay.to, algorithm, offsetDay.date.toString(), offsetDay.from))
                }
            }
        }

        // Set when any query answered 401; it is checked only after all answers are in.
        var unauthorized = false
        // At most four requests run at once; the rest wait in the pool queue.
        val pool = Executors.newFixedThreadPool(4)
        try {
            // Futures are collected in submission order, so rows and errors keep the query order
            // whichever request finishes first.
            val pending = queries.map { query -> pool.submit<Fetched> { fetch(config, query, session) } }
            pending.forEachIndexed { index, future ->
                checkActive(ticket)
                val fetched = try {
                    // A finished future is read even after the deadline; only unfinished ones are
                    // replaced by 408.
                    if (future.isDone) {
                        future.get()
                    } else if (session.timedOut()) {
                        Fetched(queries[index], null, 408)
                    } else {
                        // Waits no longer than the session has left, e.g. about 25 s when 40 s
                        // have already passed.
                        future.get(session.remainingNanos(), TimeUnit.NANOSECONDS)
                    }
                } catch (_: TimeoutException) {
                    // The first wait that runs out expires the whole session. In-flight HTTP calls
                    // are cancelled and unfinished futures are interrupted, so each of them is
                    // later reported as 408.
                    session.expire()
                    pending.forEach { if (!it.isDone) it.cancel(true) }
                    Fetched(queries[index], null, 408)
                } catch (_: CancellationException) {
                    // A cancelled future counts as a timeout only when the session has timed out;
                    // otherwise the load itself was cancelled and the exception goes on.
                    checkActive(ticket)
                    if (!session.timedOut()) throw CancellationException()
                    Fetched(queries[index], null, 408)
                } catch (e: ExecutionException) {
                    // A CancellationException thrown inside fetch, for a stale ticket or an
                    // interrupt, arrives wrapped. Any other wrapped failure is rethrown to the
                    // caller.
                    if (e.cause is CancellationException) {
                        checkActive(ticket)
                        if (!session.timedOut()) throw CancellationException()
                        Fetched(queries[index], null, 408)
                    } else throw e
                }
                // This also expires the session when the deadline passed without a
                // TimeoutException, e.g. while finished futures were read, so later requests stop
                // at once.
                if (session.timedOut()) {
                    session.expire()
                    pending.forEach { if (!it.isDone) it.cancel(true) }
                }
                if (fetched.status == 401) unauthorized = true
                applyFetched(ticket, errors, blocked, cached, previousTimes, fallbackTimes, times, refreshTime, successful, output, fetched)
            }
        } finally {
            // Interrupts the workers and cancels the session's calls, also when the loop ends by
            // an exception.
            pool.shutdownNow()
            session.calls.forEach { it.cancel() }
        }
        checkActive(ticket)
        // A 401 from any query discards everything collected so far and returns only the token
        // error.
        if (unauthorized || session.rejected.get()) {
            return synchronized(CACHE_LOCK) {
                authorization(identity).trim(
                    emptyResult(date, zone.id)
                        .put("errors", JSONArray().put(error("config", 401, "设备令牌无效或已撤销，请检查连接设置"))),
                )
            }
        }

        val snapshotObject = output.optJSONObject("snapshot")
        // Blocked areas are emptied in the output and their part is removed from the snapshot,
        // including data taken from the cache. A blocked snapshot area changes nothing here.
        blocked.forEach { area ->
            if (area != "snapshot") output.put(area, if (area == "stateOutlook") JSONObject.NULL else JSONArray())
            when (area) {
                "states", "stateDaily", "stateOutlook" -> {
                    snapshotObject?.remove("state")
                    output.put("stateOutlook", JSONObject.NULL)
                }
                "health" -> snapshotObject?.remove("health")
                "events", "calendars" -> snapshotObject?.remove("schedule")
                "connectors" -> snapshotObject?.remove("authorizations")
            }
        }
        // The chosen date's summaries are built from this load's states rows. Only metrics whose
        // states query got a time, fresh or cached, are summarized, and each summary takes that
        // time under the stateDaily form of Query.key.
        if ("states" !in blocked) DashboardDaily.series.forEach { (metric, algorithm) ->
            if (times.has("states:$metric")) {
                output.getJSONArray("stateDaily").put(
                    DashboardDaily.summarize(output.getJSONArray("states"), metric, algorithm, date, daily.from),
                )
                times.optString("states:$metric").takeIf { it.isNotEmpty() }?.let {
                    times.put("stateDaily:$metric:$date:$algorithm", it)
                }
            }
        }
        // Any rows taken from the cache mark the result as cached, dated by the earliest of their
        // times.
        if (fallbackTimes.isNotEmpty()) {
            output.put("cached", true)
            output.put("cachedAt", fallbackTimes.minOrNull())
        }

        checkActive(ticket)
        // A configuration or time zone change during the load discards the result instead of
        // storing it under the old key.
        if (app.configStore.load() != config || ZoneId.systemDefault() != zone) throw CancellationException()
        return synchronized(CACHE_LOCK) {
            val previousAuth = authorization(identity)
            // The device counts as authenticated when the snapshot or any other query answered
            // 200. Areas denied by the snapshot or by 403 answers are marked forbidden.
            val updatedAuth = previousAuth.update(
                authenticated = snapshot.status == 200 || successful.isNotEmpty(),
                successes = successful,
                forbidden = session.deniedAreas + blocked.map { DashboardAuthorization.area(it) },
                rejected = false,
            )
            saveAuthorization(identity, previousAuth, updatedAuth)
            updatedAuth.trim(output)
            // Only a 7-day request whose week DashboardAuthorization.completeWeek accepts reports
            // 7; every other request, e.g. days 3, ends with 1.
            output.put(
                "availableDays",
                if (days == 7 && DashboardAuthorization.completeWeek(output, date)) 7 else 1,
            )
            // Results of a load that ran past its deadline are not cached.
            val sessionComplete = times.length() > 0 && !session.timedOut()
            if (sessionComplete) writeCache(cacheFile, output, times)
            output
        }
    }

    /**
     * Folds one answer into output, errors, times and the shared sets. load calls it only from its
     * own thread, and the ticket check stops a cancelled load before anything changes.
     */
    private fun applyFetched(
        ticket: Long,
        errors: JSONArray,
        blocked: MutableSet<String>,
        cached: JSONObject?,
        previousTimes: JSONObject,
        fallbackTimes: MutableList<String>,
        times: JSONObject,
        refreshTime: String,
        successful: MutableSet<String>,
        output: JSONObject,
        fetched: Fetched,
    ) {
        checkActive(ticket)
        val query = fetched.query
        var value = fetched.value
        if (fetched.status != 200) {
            if (query.field == "stateOutlook" && fetched.status == 404) {
                // A missing outlook route leaves the card empty without an error.
                return
            }
            // Every other non-200 status, including 206, adds one error for the query's field,
            // with the text chosen by message.
            errors.put(error(query.field, fetched.status, message(query, fetched.status)))
            // A 403 blocks the field, and any field of the states area blocks the whole state
            // family, so the blocked loop in load empties it.
            if (fetched.status == 403) {
                blocked += query.field
                if (DashboardAuthorization.area(query.field) == "states") {
                    blocked += "states"
                    blocked += "stateDaily"
                    blocked += "stateOutlook"
                }
            }
            // DashboardCachePolicy.mayFallback decides, by status, whether cached data may stand
            // in. Metric queries take only their own rows, e.g. states:load takes the cached rows
            // whose metric is load; other queries take the cached field whole.
            if (DashboardCachePolicy.mayFallback(fetched.status) && cached != null) {
                value = if (query.metric == null) cached.opt(query.field) else metricRows(cached.optJSONArray(query.field), query.metric, query.day, query.algorithm)
                if (value != null && value != JSONObject.NULL) {
                    // Rows are dated by their own entry in the cached times, else by the cache's
                    // loadedAt. Without either, the rows are still used but no time is recorded.
                    val cachedAt = previousTimes.optString(query.key, cached.optString("loadedAt", ""))
                    if (cachedAt.isNotEmpty()) {
                        fallbackTimes += cachedAt
                        times.put(query.key, cachedAt)
                    }
                }
            }
        } else {
            // Fresh rows get this load's timestamp, which writeCache later stores.
            times.put(query.key, refreshTime)
        }

        // Only a full 200 response counts as proof of access to an area.
        if (fetched.status == 200 && query.field != "snapshot") successful += DashboardAuthorization.area(query.field)
        // Array fields accumulate, since one query per metric fills the same array; snapshot and
        // stateOutlook hold one object and are replaced. A non-array value for an array field is
        // ignored.
        if (value != null && value != JSONObject.NULL) {
            if (query.field != "snapshot" && query.field != "stateOutlook") {
                if (value is JSONArray) append(output.getJSONArray(query.field), value)
            } else {
                output.put(query.field, value)
            }
        }
    }

    /**
     * Returns the stored result for the date without network access. It returns null when the date
     * is invalid, no configuration is set, no entry matches, the configuration or zone changed
     * meanwhile, or the record is invalid. strictWeek makes a 7-day request accept only a complete
     * stored week.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun cached(date: String, days: Int = 1): JSONObject? {
        val zone = ZoneId.systemDefault()
        try {
            DashboardWindow.parse(date, days, zone)
        } catch (_: Exception) {
            return null
        }
        val config = app.configStore.load() ?: return null
        return synchronized(CACHE_LOCK) {
            val memory = matchingCache(config, date, days, zone, strictWeek = true, allowWeekForDay = true)
            if (memory == null || app.configStore.load() != config || ZoneId.systemDefault() != zone) return@synchronized null
            val identity = identity(config)
            val policy = authorization(identity)
            if (policy.invalid) return@synchronized null
            // fromCache true with cached false tells this apart from load's offline fallback,
            // which sets the opposite pair; the errors list the areas that the stored record
            // blocks.
            policy.trim(memory.data).put("fromCache", true).put("cached", false)
                .put("cachedAt", oldestTime(memory.times, memory.data)).put("errors", policyErrors(policy))
        }
    }

    /**
     * Template of every result. All array areas exist, so applyFetched can always call
     * getJSONArray on a field, and loadedAt doubles as the refresh time of the load.
     */
    @Throws(JSONException::class)
    private fun emptyResult(date: String, zone: String): JSONObject = JSONObject()
        .put("date", date)
        .put("zone", zone)
        .put("loadedAt", Instant.now().toString())
        .put("snapshot", JSONObject.NULL)
        .put("states", JSONArray())
        .put("health", JSONArray())
        .put("events", JSONArray())
        .put("stateDaily", JSONArray())
        .put("stateOutlook", JSONObject.NULL)
        .put("calendars", JSONArray())
        .put("units", JSONArray())
        .put("connectors", JSONArray())
        .put("errors", JSONArray())
        .put("cached", false)
        .put("fromCache", false)
        .put("availableDays", 1)
        .put("cacheAuthRevision", 0)

    /**
     * Depends on the storage form of the server address, the device id and the token; cacheKey
     * adds date, days and zone.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun identity(config: ServerConfig) =
        DashboardCachePolicy.identity(app.configStore.storageUrl(config.baseUrl), config.deviceId, config.token)

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun cacheKey(config: ServerConfig, date: String, days: Int, zone: ZoneId): String =
        DashboardCachePolicy.key(app.configStore.storageUrl(config.baseUrl), config.deviceId, config.token, date, days, zone.id)

    /**
     * Files are named identity-key.json, so discardIdentityCaches can find an identity's results
     * by prefix.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun cacheFile(config: ServerConfig, date: String, days: Int, zone: ZoneId) =
        File(cacheDir, "${identity(config)}-${cacheKey(config, date, days, zone)}.json")

    /**
     * Finds a stored result for exactly this date and zone. With days 1 and allowWeekForDay, the
     * day file is tried before the week file, and a current file wins over a legacy one. Callers
     * hold CACHE_LOCK.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    private fun matchingCache(
        config: ServerConfig,
        date: String,
        days: Int,
        zone: ZoneId,
        strictWeek: Boolean,
        allowWeekForDay: Boolean,
    ): CacheEntry? {
        val policy = authorization(identity(config))
        if (policy.invalid) return null
        for (candidateDays in if (days == 1 && allowWeekForDay) listOf(1, 7) else listOf(days)) {
            val file = cacheFile(config, date, candidateDays, zone)
            val key = cacheKey(config, date, candidateDays, zone)
            val current = readCache(file)
            val legacy = if (current == null) readCache(File(legacyCacheDir, "$key.json")) else null
            val wrapper = current ?: legacy ?: continue
            val data = wrapper.optJSONObject("data") ?: continue
            // Entries whose stored date or zone differs from the request are skipped.
            if (data.optString("date") != date || data.optString("zone") != zone.id) continue
            policy.trim(data)
            // A week file counts as seven days only when the whole week is complete.
            val storedDays = if (candidateDays == 7 &&
                DashboardAuthorization.completeWeek(data, date)
            ) {
                7
            } else {
                1
            }
            // Example: for a 7-day request with strictWeek, an incomplete week file is skipped, so
            // the result is null; without strictWeek the same file is returned with availableDays
            // 1.
            if (strictWeek && days == 7 && storedDays != 7) continue
            data.put("availableDays", storedDays)
            val times = wrapper.optJSONObject("times") ?: JSONObject()
            // Entries found in the legacy directory are copied to the current one.
            if (legacy != null) writeCache(file, data, times)
            return CacheEntry(data, times)
        }
        return null
    }

    /**
     * Returns the record for an identity, reading it from disk once and serving it from
     * AUTHORIZATIONS afterwards. Every caller holds CACHE_LOCK, which guards that plain map. A
     * missing file gives a default record; an oversized or unparsable file gives the same value as
     * an interrupted first write.
     */
    private fun authorization(identity: String): DashboardAuthorization {
        AUTHORIZATIONS[identity]?.let { return it }
        val file = File(cacheDir, "$identity.auth")
        val atomicFile = AtomicFile(file)
        // AtomicFile can leave the data only in the .bak file after an interrupted rewrite, so
        // either file counts as present.
        val present = atomicFile.baseFile.exists() || File(cacheDir, "$identity.auth.bak").exists()
        // A pending .new file without a primary or backup means the first write
        // was interrupted, so the stored authorization cannot be trusted.
        val interruptedFirstWrite = !present && File(cacheDir, "$identity.auth.new").exists()
        val loaded = when {
            interruptedFirstWrite -> DashboardAuthorization(1, true, DashboardAuthorization.ALL)
            !present -> DashboardAuthorization()
            else -> try {
                atomicFile.openRead().use { input ->
                    // Reject oversized authorization files.
                    require(input.channel.size() <= 16 * 1024L) { "invalid authorization cache" }
                    JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                        DashboardAuthorization.parse(readJson(reader, false) as JSONObject)
                    }
                }
            } catch (_: Exception) {
                DashboardAuthorization(1, true, DashboardAuthorization.ALL)
            }
        }
        AUTHORIZATIONS[identity] = loaded
        return loaded
    }

    /**
     * The in-memory record is updated first, so later reads in this process see it even if the
     * disk write fails. AtomicFile writes a separate file and replaces the record only in
     * finishWrite, while failWrite drops it.
     */
    private fun saveAuthorization(
        identity: String,
        previous: DashboardAuthorization,
        updated: DashboardAuthorization,
    ) {
        if (previous == updated) return
        AUTHORIZATIONS[identity] = updated
        cacheDir.mkdirs()
        val atomicFile = AtomicFile(File(cacheDir, "$identity.auth"))
        var stream: FileOutputStream? = null
        try {
            stream = atomicFile.startWrite()
            JsonWriter(OutputStreamWriter(stream, Charsets.UTF_8)).also { writer ->
                writeJson(writer, updated.json())
                writer.flush()
            }
            atomicFile.finishWrite(stream)
        } catch (_: Exception) {
            atomicFile.failWrite(stream)
            // When a record that denies anything could not be stored, the identity's cached
            // results are deleted, so none remain to be read under the older record still on disk.
            if (updated.invalid || updated.blocked.isNotEmpty()) discardIdentityCaches(identity)
        }
    }

    /**
     * Stores a 403 as a forbidden area or a 401 as a rejection right away, from the thread that
     * saw it, under its own hold of CACHE_LOCK. A 401 that changed the record also deletes the
     * identity's cached results.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun recordDenied(config: ServerConfig, field: String, status: Int) {
        synchronized(CACHE_LOCK) {
        val identity = identity(config)
        val previous = authorization(identity)
        val updated = previous.update(
            authenticated = false,
            successes = emptySet(),
            forbidden = if (status == 403) setOf(DashboardAuthorization.area(field)) else emptySet(),
            rejected = status == 401,
        )
        saveAuthorization(identity, previous, updated)
        if (status == 401 && previous != updated) discardIdentityCaches(identity)
        }
    }

    /**
     * The current directory loses only this identity's "identity-" files, and the .auth record,
     * which has no dash after the identity, stays. Every json and tmp file in the legacy directory
     * is deleted.
     */
    private fun discardIdentityCaches(identity: String) {
        cacheDir.listFiles()?.filter { it.name.startsWith("$identity-") }?.forEach { it.delete() }
        legacyCacheDir.listFiles()
            ?.filter { it.extension == "json" || it.extension == "tmp" }
            ?.forEach { it.delete() }
    }

    /**
     * Returns the smallest non-empty time by string order; with no times it falls back to the
     * stored cachedAt, else to loadedAt.
     */
    private fun oldestTime(times: JSONObject, data: JSONObject): String {
        var oldest: String? = null
        val keys = times.keys()
        while (keys.hasNext()) {
            val value = times.optString(keys.next()).takeIf { it.isNotEmpty() } ?: continue
            oldest = listOf(oldest, value).filterNotNull().minOrNull()
        }
        return oldest ?: data.optString("cachedAt", data.optString("loadedAt"))
    }

    /**
     * Gives one 403 error per area the record blocks, with the schedule area reported under the
     * events field.
     */
    private fun policyErrors(policy: DashboardAuthorization): JSONArray = JSONArray().also { errors ->
        for (area in policy.blocked) {
            val field = if (area == "schedule") "events" else area
            errors.put(error(field, 403, message(Query(field, ""), 403)))
        }
    }

    /**
     * A missing, oversized (above 8 MiB), unreadable or non-object file reads as null, so a
     * damaged cache behaves like no cache.
     */
    private fun readCache(file: File): JSONObject? =
        if (!file.isFile || file.length() > MAX_CACHE_BYTES) null else {
            try {
                JsonReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use { reader ->
                    readJson(reader, false) as? JSONObject
                }
            } catch (_: Exception) {
                null
            }
        }

    /**
     * Writes {data, times} to a temporary file and renames it onto the target. Past 8 MiB
     * BoundedOutput throws, so the temporary file is deleted and the previous file stays.
     */
    private fun writeCache(file: File, output: JSONObject, times: JSONObject) {
        val temp = File(cacheDir, "${file.name}.tmp")
        try {
            cacheDir.mkdirs()
            JsonWriter(OutputStreamWriter(BoundedOutput(FileOutputStream(temp), MAX_CACHE_BYTES), Charsets.UTF_8)).use { writer ->
                writeJson(writer, JSONObject().put("data", output).put("times", times))
            }
            // If the rename fails, the previous file stays. Afterwards every .json file beyond the
            // 12 newest is deleted, across all identities, while .auth records are untouched.
            if (!temp.renameTo(file)) temp.delete()
            // Keep only the newest cache files.
            cacheDir.listFiles()?.filter { it.extension == "json" }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(CACHE_RETENTION)
                ?.forEach { it.delete() }
        } catch (_: Exception) {
            temp.delete()
        }
    }

    /**
     * Counts the bytes and throws before a write would pass the limit, so the file stays within
     * it. FilterOutputStream sends whole-array writes to the three-argument method, which passes
     * each block on at once instead of byte by byte.
     */
    private class BoundedOutput(
        output: OutputStream,
        private val limit: Long,
    ) : FilterOutputStream(output) {
        private var written = 0L

        override fun write(value: Int) {
            if (written + 1 > limit) throw IOException("dashboard cache size limit")
            out.write(value)
            written += 1
        }

        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            if (written + length > limit) throw IOException("dashboard cache size limit")
            out.write(buffer, offset, length)
            written += length
        }
    }

    /**
     * Streams a JSONObject tree through JsonWriter in key order. Numbers and booleans keep their
     * type, null and JSONObject.NULL become null, and any other value is written as its string
     * form.
     */
    @Throws(IOException::class)
    private fun writeJson(writer: JsonWriter, value: Any?) {
        if (value == null || value == JSONObject.NULL) {
            writer.nullValue()
            return
        }
        when (value) {
            is JSONObject -> {
                writer.beginObject()
                value.keys().forEach { key ->
                    writer.name(key)
                    writeJson(writer, value.opt(key))
                }
                writer.endObject()
            }
            is JSONArray -> {
                writer.beginArray()
                for (index in 0 until value.length()) writeJson(writer, value.opt(index))
                writer.endArray()
            }
            is Number -> writer.value(value)
            is Boolean -> writer.value(value)
            else -> writer.value(value.toString())
        }
    }

    /**
     * Builds JSONObject and JSONArray values token by token. With skipInputs, every "inputs"
     * member at any depth is skipped without being built. JSON null becomes JSONObject.NULL, so
     * put never receives null and no key is lost.
     */
    @Throws(IOException::class, JSONException::class)
    private fun readJson(reader: JsonReader, skipInputs: Boolean): Any = when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> JSONObject().also { json ->
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                if (skipInputs && key == "inputs") {
                    reader.skipValue()
                } else {
                    json.put(key, readJson(reader, skipInputs))
                }
            }
            reader.endObject()
        }
        JsonToken.BEGIN_ARRAY -> JSONArray().also { array ->
            reader.beginArray()
            while (reader.hasNext()) array.put(readJson(reader, skipInputs))
            reader.endArray()
        }
        JsonToken.STRING -> reader.nextString()
        // An integer token in Long range stays a Long, e.g. "42". "1.5" becomes a Double, and a
        // token that overflows to infinity, e.g. "1e999", fails require.
        JsonToken.NUMBER -> reader.nextString().let { token ->
            token.toLongOrNull() ?: token.toDouble().also { require(it.isFinite()) }
        }
        JsonToken.BOOLEAN -> reader.nextBoolean()
        JsonToken.NULL -> reader.nextNull().let { JSONObject.NULL }
        else -> throw IllegalArgumentException("invalid JSON response")
    }

    /**
     * Non-object entries are skipped, and a null array yields an empty result.
     */
    private fun metricRows(rows: JSONArray?, metric: String, day: String? = null, algorithm: String? = null): JSONArray = JSONArray().also { result ->
        if (rows == null) return result
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            // Keep only rows of this metric and, when given, this day and algorithm.
            if (
                row.optString("metric") == metric &&
                (day == null || row.optString("day") == day) &&
                (algorithm == null || row.optString("algorithm") == algorithm)
            ) result.put(row)
        }
    }

    /**
     * Copies only object entries; other elements are dropped.
     */
    private fun append(target: JSONArray, values: JSONArray) {
        for (index in 0 until values.length()) values.optJSONObject(index)?.let(target::put)
    }

    @Throws(JSONException::class)
    private fun error(area: String, status: Int, message: String) = JSONObject()
        .put("area", area)
        .put("status", status)
        .put("message", message)

    /**
     * The 408 text names the same 65 seconds as the session deadline.
     */
    private fun message(query: Query, status: Int): String {
        val area = label(query.field)
        if (status == 403 && query.field == "units")
            return "计算单元运行详情仅向管理员开放"
        return when (status) {
            206 -> "${area}记录过密，本次范围未能完整读取"
            400 -> "${area}请求参数或服务器地址无效"
            401 -> "设备令牌无效或已撤销"
            403 -> "手机尚未获得${area}读取授权"
            404 -> "服务器尚未提供${area}接口"
            408 -> "读取超过 65 秒，${area}未刷新；已保留其他结果"
            0 -> "暂时无法连接服务器，${area}未刷新"
            else -> "${area}暂时读取失败（HTTP $status）"
        }
    }

    private fun label(field: String) = when (field) {
        "events", "calendars" -> "日程"
        "health" -> "健康"
        "states", "stateDaily", "stateOutlook" -> "状态"
        "connectors" -> "外部连接"
        "units" -> "计算单元"
        "snapshot" -> "概览"
        else -> "数据"
    }

    companion object {
        private const val MAX_CACHE_BYTES = 8L * 1024 * 1024
        private const val CACHE_RETENTION = 12
        // Row limit of one metric request; full pages are split and read again.
        private const val QUERY_LIMIT = 2_000
        /**
         * Shared by every instance in the process; it guards AUTHORIZATIONS and all cache and
         * authorization files.
         */
        private val CACHE_LOCK = Any()
        private val AUTHORIZATIONS = hashMapOf<String, DashboardAuthorization>()
        private val STATE_METRICS = listOf("load", "focus", "focus_episode", "energy", "mood_valence", "stress", "interruption_cost")
        private val HEALTH_METRICS = listOf(
            "heart_rate_minute",
            "sleep",
            "daily_steps",
            "resting_heart_rate",
            "hrv",
            "ecg_spot_check",
            "weight",
            "height",
            "body_fat",
        )
    }

    /**
     * Runs one query and turns every outcome into a status; only a stale ticket or an interrupt
     * escapes, as CancellationException. Metric answers that fill a page are split in time
     * recursively, and stateDaily rows come back as one summary object.
     */
    @Throws(JSONException::class)
    private fun fetch(config: ServerConfig, query: Query, session: LoadSession, depth: Int = 0): Fetched {
        checkActive(session.ticket)
        // A session past its deadline sends nothing.
        if (session.timedOut()) return Fetched(query, null, 408)
        val url = try {
            config.httpUrl(query.path).toHttpUrl().newBuilder().apply {
                query.metric?.let { addQueryParameter("metric", it) }
                query.algorithm?.let { addQueryParameter("algorithm", it) }
                query.from?.let { addQueryParameter("from", it.toString()) }
                query.to?.let { addQueryParameter("to", it.toString()) }
                // Only metric queries are paged, so only they carry a limit and can be split.
                if (query.metric != null) addQueryParameter("limit", QUERY_LIMIT.toString())
            }.build()
        } catch (_: Exception) {
            // A configuration or path that yields no valid URL counts as 400.
            return Fetched(query, null, 400)
        }
        val call = client.newCall(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer ${config.token}")
                .header("Accept", "application/json")
                .build(),
        )
        // The call gets the session's remaining time, at most 20 s and at least 1 ns, e.g. 8 s
        // when 8 s are left.
        call.timeout().timeout(maxOf(minOf(session.remainingNanos(), TimeUnit.SECONDS.toNanos(20)), 1L), TimeUnit.NANOSECONDS)
        // Registered before execute so that cancel and expire can stop the call; the finally block
        // removes it.
        active += call
        session.calls += call
        val result = try {
            checkActive(session.ticket)
            if (session.timedOut()) {
                Fetched(query, null, 408)
            } else {
                call.execute().use { response ->
                    // 401 rejects the whole session; 403 only denies this area.
                    if (response.code == 401 || response.code == 403) {
                        if (response.code == 401) session.rejected.set(true)
                        else session.deniedAreas += DashboardAuthorization.area(query.field)
                        // The denial is stored before the response is examined further, so it
                        // persists even if the load is cancelled next.
                        recordDenied(config, query.field, response.code)
                    }
                    checkActive(session.ticket)
                    if (!response.isSuccessful) {
                        Fetched(query, null, response.code)
                    } else {
                        // A 200 answer without a body, or with the wrong shape, throws and ends as
                        // 502 below.
                        val body = response.body ?: throw IllegalArgumentException("missing JSON body")
                        // Snapshot and metric responses are read without their `inputs` fields.
                        val value = JsonReader(body.charStream()).use { reader ->
                            readJson(reader, skipInputs = query.field == "snapshot" || query.metric != null)
                        }
                        // snapshot and stateOutlook must be objects; every other field must be an
                        // array.
                        val isValidShape = when {
                            query.field == "snapshot" || query.field == "stateOutlook" -> value is JSONObject
                            else -> value is JSONArray
                        }
                        require(isValidShape)
                        Fetched(query, value, 200)
                    }
                }
            }
        } catch (_: CancellationException) {
            // CancellationException is also an Exception, so it is rethrown here instead of being
            // mapped to a status by the generic catch below.
            throw CancellationException()
        } catch (_: IOException) {
            checkActive(session.ticket)
            // A network failure counts as 0 (no answer) unless the deadline has passed, which
            // makes it 408.
            Fetched(query, null, if (session.timedOut()) 408 else 0)
        } catch (_: Exception) {
            checkActive(session.ticket)
            // Other failures, such as a malformed body, become 408 after the deadline, 0 when the
            // call was cancelled and 502 otherwise.
            val status = when {
                session.timedOut() -> 408
                call.isCanceled() -> 0
                else -> 502
            }
            Fetched(query, null, status)
        } finally {
            active -= call
            session.calls -= call
        }
        val rows = result.value as? JSONArray
        if (query.metric != null && rows != null && rows.length() >= QUERY_LIMIT) {
            // Every metric query sets both from and to, so both are present.
            val start = query.from!!
            val end = query.to!!
            val middle = DashboardWindow.midpoint(start, end)
            // A full page is split in half and both halves are read again; after
            // 20 levels, or without a midpoint, the partial rows are kept as 206, and a stateDaily
            // query still gets them as one summary object.
            if (depth >= 20 || middle == null) {
                return Fetched(query, if (query.field != "stateDaily") rows else JSONArray().put(
                    DashboardDaily.summarize(rows, query.metric, query.algorithm!!, query.day!!, query.dayStart!!),
                ), 206)
            }
            val first = fetch(config, query.copy(to = middle), session, depth + 1)
            // The first failing half decides the result and is returned under the original query,
            // so key and field match the request; after a failing first half, the second is not
            // read.
            if (first.status != 200) return first.copy(query = query)
            val second = fetch(config, query.copy(from = middle), session, depth + 1)
            if (second.status != 200) return second.copy(query = query)
            // Each stateDaily half is already one summary for the same day and dayStart, so the
            // two are merged. Other metrics concatenate the rows, first half first.
            return if (query.field == "stateDaily") {
                Fetched(query, JSONArray().put(DashboardDaily.merge(
                    (first.value as JSONArray).getJSONObject(0),
                    (second.value as JSONArray).getJSONObject(0),
                )), 200)
            } else {
                Fetched(query, JSONArray().also {
                    append(it, first.value as JSONArray)
                    append(it, second.value as JSONArray)
                }, 200)
            }
        }
        // An unsplit stateDaily answer is reduced to one summary row and keeps its status.
        if (query.field == "stateDaily" && rows != null) {
            return Fetched(query, JSONArray().put(DashboardDaily.summarize(
                rows,
                query.metric!!,
                query.algorithm!!,
                query.day!!,
                query.dayStart!!,
            )), result.status)
        }
        return result
    }

    /**
     * Throws once cancel has run since the load started, or when the thread was interrupted, e.g.
     * by shutdownNow or a future cancelled with interruption.
     */
    private fun checkActive(ticket: Long) {
        if (generation.get() != ticket || Thread.currentThread().isInterrupted) {
            throw CancellationException()
        }
    }
}
