/*
 * Runs a two-way exchange between the server's phone schedule and Android's calendar provider on a
 * single background thread. start schedules a persisted periodic job and a content observer, and
 * both feed request, which debounces by 750 ms before runAsync queues synchronize. In local mode,
 * synchronize first uploads the phone's own edits by diffing provider rows against CalendarIndex.
 * It then repeatedly applies the server's pending changes and returns receipts until none remain.
 * Every server call rechecks that the account partition and config are unchanged and aborts the
 * run otherwise.
 */
package com.welrenor.mobile.calendar

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import com.welrenor.mobile.PhoneApp
import com.welrenor.shared.AccountClient
import com.welrenor.shared.ServerConfig
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * getJSONObject throws if any element is not an object.
 */
private fun JSONArray.objects(): List<JSONObject> = List(length()) { i -> getJSONObject(i) }
/**
 * Deep JSON equality that ignores key order: objects need equal key sets and equal values per key,
 * and arrays need equal length and equal elements in order. Anything else falls back to ==. It
 * decides whether a provider body still matches what the index last recorded.
 */
private fun same(a: Any?, b: Any?): Boolean = if (a is JSONObject && b is JSONObject) a.keys().asSequence().toSet() == b.keys().asSequence().toSet() && a.keys().asSequence().all { same(a.opt(it), b.opt(it)) } else if (a is JSONArray && b is JSONArray) a.length() == b.length() && (0 until a.length()).all { same(a.opt(it), b.opt(it)) } else a == b

/** Synchronizes the server's phone schedule with the device's system calendars. */
class CalendarSync(
    private val app: PhoneApp,
    private val currentConfig: () -> ServerConfig? = app.configStore::load
) {
    /**
     * A single thread means synchronize runs never overlap; later requests queue behind the
     * running one.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The main-looper handler carries the debounce in request and the observer callbacks, and
     * delivers runAsync results.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared instance, so removeCallbacks in request can cancel an earlier post.
     */
    private val trigger = Runnable { runAsync() }
    /**
     * Non-null once registered, which stops observe from registering a second observer.
     */
    private var observer: ContentObserver? = null

    /**
     * Each call cancels any pending trigger and reposts it, so a burst of changes within 750 ms
     * starts only one sync.
     */
    fun request() {
        handler.removeCallbacks(trigger)
        handler.postDelayed(trigger, 750)
    }

    fun start() {
        // Without a server configuration, neither the job nor the observer is set up.
        if (currentConfig() == null) return
        val jobs = app.getSystemService(JobScheduler::class.java)
        // Uses the fixed JOB_ID, so scheduling again replaces the existing job instead of adding
        // another.
        jobs.schedule(JobInfo.Builder(JOB_ID, ComponentName(app, CalendarSyncJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(PERIOD_MILLIS)
            .build())
        // Registers the observer only if calendar permission is already granted, then asks for a
        // prompt sync.
        observe()
        request()
    }

    fun observe() {
        // Returns early if an observer exists or permission is missing. synchronize calls this
        // again once permission is present, so granting permission later still gets an observer
        // registered.
        if (observer != null || !SystemCalendars(app, app.configStore.partition()).permitted()) return
        val next = object : ContentObserver(handler) {
            // Any change under the calendar provider URI, descendants included, leads to another
            // debounced sync.
            override fun onChange(selfChange: Boolean) = request()
        }
        // A registration failure is swallowed and observer stays null, so a later observe call
        // tries again.
        runCatching {
            app.contentResolver.registerContentObserver(CalendarContract.CONTENT_URI, true, next)
            observer = next
        }
    }

    fun runAsync(done: (Boolean) -> Unit = {}) {
        executor.execute {
            // Failures are logged here and never escape the executor.
            val result = runCatching { synchronize() }
            result.exceptionOrNull()?.let { app.log.warn("calendar sync pending", it) }
            // done runs on the main thread and gets true whenever synchronize returned, including
            // its early returns.
            handler.post { done(result.isSuccess) }
        }
    }

    private fun synchronize() {
        val store = app.configStore
        // The config and partition captured here are what every later server call is checked
        // against.
        val startup = currentConfig() ?: return
        val startupPartition = store.partition()
        val client = AccountClient(app.http, startup.baseUrl)
        // Aborts when the account or server configuration changed while syncing.
        fun current(): ServerConfig {
            // check throws IllegalStateException if either value differs, which ends this run.
            check(store.partition() == startupPartition && currentConfig() == startup) { "账号已切换" }
            return startup
        }
        // The account is checked before the request and again after the reply is parsed, so a
        // reply that arrives after a switch is discarded.
        fun call(method: String, path: String, body: JSONObject? = null) = JSONObject(
            client.call(method, "/api/v1$path", body, current().token)
        ).also { current() }
        fun exchange(body: JSONObject) = call("POST", "/schedule/phone/exchange", body)

        val connection = call("GET", "/schedule/phone/connection")
        // An inactive connection ends the run without touching the provider.
        if (!connection.optBoolean("active")) return
        val settings = connection.getJSONObject("settings")
        val calendars = SystemCalendars(app, startupPartition)
        if (!calendars.permitted()) {
            // Without permission, an error goes to the server only if the mode is not google or a
            // nonzero pending count is reported.
            if (settings.optString("mode") != "google" || settings.optLong("pending") != 0L) {
                exchange(JSONObject().put("error", "请在主手机授予日历读写权限"))
            }
            return
        }
        observe()
        // The index is closed when the block ends, whether it completes or throws.
        CalendarIndex(app, startupPartition).use { index ->
            val nativeCalendars = calendars.calendars()
            val byKey = nativeCalendars.associateBy(NativeCalendar::key)
            // Per-partition preferences hold system:<target> flags recording whether the phone had
            // its own synced Google calendar for each target the last time it was checked.
            val passthroughStore = app.getSharedPreferences("calendar-mirror-${digest(startupPartition)}", Context.MODE_PRIVATE)
            val removed = JSONArray()
            val mirrorTargets = mutableMapOf<String, Boolean>()
            // In both mode, each configured Google target is checked. If the phone already syncs
            // that Google calendar, the target's mirror is hidden. Otherwise the mirror is shown
            // again, and the target may be reported for a mirror reset.
            if (settings.optString("mode") == "both") listOf("google_plan", "google_actual").forEach { role ->
                val target = settings.optString(role).ifEmpty { return@forEach }
                val isPassthrough = passthrough(calendars, nativeCalendars, settings, target)
                mirrorTargets[target] = isPassthrough
                val mirror = calendars.mirrorRow(nativeCalendars, target)
                if (isPassthrough && mirror != null && mirror.visible) calendars.showMirror(mirror.id, false)
                // For example, a stored system:T of true with a current false puts T in removed. A
                // stored false with no mirror row also does. No stored key at all does not.
                if (!isPassthrough) if (passthroughStore.getBoolean("system:$target", false)) removed.put(target) else if (mirror == null && passthroughStore.contains("system:$target")) removed.put(target)
                if (!isPassthrough && mirror != null && !mirror.visible) calendars.showMirror(mirror.id, true)
            }
            // Hides each visible mirror of this account that matches none of the targets just
            // checked, such as one for a target no longer configured.
            calendars.ownedMirrors(nativeCalendars).forEach { item ->
                if (item.visible && mirrorTargets.keys.all { calendars.mirrorRow(listOf(item), it) == null }) calendars.showMirror(item.id, false)
            }
            // reset_mirrors is sent before the new flags are committed. If this call throws, the
            // old flags remain and the same targets are reported again next run.
            exchange(packet().put("reset_mirrors", removed))
            val passthroughEdit = passthroughStore.edit()
            mirrorTargets.forEach { (target, value) -> passthroughEdit.putBoolean("system:$target", value) }
            // commit writes synchronously, so the flags are stored before the upload and apply
            // steps begin.
            passthroughEdit.commit()
            // Set when a selected local calendar no longer exists; the upload then ends with
            // upload_complete false and this message.
            var nativeAbnormal: String? = null

            try {
                // In local mode each selected calendar is a source: its provider rows are diffed
                // against the index, and each difference is uploaded with the base revision and
                // body last accepted.
                if (settings.optString("mode") == "local") settings.getJSONArray("calendars").objects().forEach { calendar ->
                    val target = calendar.getString("id")
                    // The part of the server id after the last colon must equal a NativeCalendar
                    // key. If no calendar matches, that target is skipped and the error is
                    // recorded.
                    val native = byKey[target.substringAfterLast(':')] ?: run {
                        nativeAbnormal = "所选系统日历已移除，请重新选择"; return@forEach
                    }
                    val known = index.entries(target)
                    // Inverts the index so a provider row id gives back the event id it was saved
                    // under.
                    val rowIds = known.mapNotNull { (key, value) -> value.row?.let { it to key } }.toMap()
                    val observed = linkedMapOf<String, SystemCalendars.Row>()
                    // Rows unknown to the index are named native-<row id>, and resolve names
                    // recurring-exception parents the same way.
                    calendars.rows(native.id) { rowIds[it] ?: "native-$it" }.forEach {
                        val key = rowIds[it.id]
                        // Keeps rows already mapped to an event id, plus rows without this app's
                        // marker. A marked row missing from the index is skipped, so it is not
                        // uploaded as a new native event.
                        if (key != null || it.marker?.startsWith("welrenor-calendar:") != true) observed[key ?: "native-${it.id}"] = it
                    }
                    (observed.keys + known.keys).mapNotNull { id ->
                        val item = known[id]
                        val row = observed[id]
                        // The union of ids covers new rows (observed only), edits (bodies differ)
                        // and deletions (known only, body null). For example, a known id whose row
                        // vanished sends base set to the last observed body and body set to null.
                        if (same(item?.observed, row?.body)) null else JSONObject()
                            .put("calendar_id", target).put("event_id", id).put("base_revision", item?.revision ?: 0L)
                            .put("base", item?.observed ?: JSONObject.NULL).put("body", row?.body ?: JSONObject.NULL)
                    }.chunked(100).forEach { batch ->
                        val result = exchange(packet(JSONArray(batch)))
                        result.getJSONArray("accepted").objects().forEach { saved ->
                            val id = saved.getString("event_id")
                            val row = observed[id]
                            // For a deletion, row is null, so the entry keeps neither a row id nor
                            // an observed body.
                            index.save(target, id, row?.id, saved.getLong("revision"), row?.body)
                        }
                    }
                }

                // Marks the end of uploads, carrying the error when a selected calendar was
                // missing; the reply's pending array starts the apply loop.
                var pending = exchange(packet(complete = nativeAbnormal == null).also { nativeAbnormal?.let { message -> it.put("error", message) } })
                // Each round applies one reply's pending changes, sends receipts and takes the
                // next reply. The loop ends when nothing is pending or a round recorded an error.
                while (true) {
                    val changes = pending.getJSONArray("pending").objects()
                    if (changes.isEmpty()) break
                    val receipts = JSONArray()
                    var cursorError: String? = null
                    // Grouping by target resolves each calendar and reads its index once per
                    // round; the first change's mirror_role decides for the whole group.
                    changes.groupBy { it.getString("target") }.forEach { (target, group) ->
                        val mirrored = !group[0].isNull("mirror_role")
                        val isPassthrough = if (mirrored) passthrough(calendars, nativeCalendars, settings, target) else false
                        // Passthrough targets are not written. Mirrored targets use this owner's
                        // local mirror calendar, created if absent and visible only for targets
                        // configured in both mode above. Other targets map to a native calendar by
                        // the key after the last colon.
                        val calendarId = when {
                            isPassthrough -> null
                            mirrored -> calendars.mirror(target, group[0].getString("mirror_role"), mirrorTargets.containsKey(target))
                            else -> byKey[target.substringAfterLast(':')]?.id
                        }
                        // A mutable copy, so a row written earlier in the group, such as a
                        // recurring master, is found by later changes like its exceptions.
                        val observed = index.entries(target).toMutableMap()
                        val written = mutableListOf<Triple<JSONObject, Long?, Boolean>>()
                        // Each change first rechecks the account, so a switch stops the run in the
                        // middle of a group.
                        group.forEach { change ->
                            current()
                            val id = change.getString("event_id")
                            val revision = change.getLong("revision")
                            try {
                                val item = observed[id]
                                val body = change.getJSONObject("body")
                                val deleted = change.getBoolean("deleted")
                                // Passthrough changes are acknowledged without a write and flagged
                                // true, which later sets the stored flag.
                                if (isPassthrough) written += Triple(change, null, true) else {
                                    calendarId ?: error("所选系统日历已移除，请重新选择")
                                    val marker = calendars.marker(target, id)
                                    // locate prefers the indexed row id and falls back to the
                                    // marker, so a lost index entry still finds the row this app
                                    // wrote.
                                    val row = calendars.locate(calendarId, item?.row, marker)
                                    val parentId = body.optString("recurringEventId")
                                    // Only a non-deleted exception needs its master, found the
                                    // same way through the master's own event id.
                                    val parent = if (deleted || parentId.isEmpty()) null else calendars.locate(
                                        calendarId, observed[parentId]?.row, calendars.marker(target, parentId)
                                    )
                                    // The write is skipped when the index already holds this
                                    // revision and the row exists or the change is a deletion;
                                    // mirrored targets are always rewritten. For example, revision
                                    // 5 indexed, revision 5 pending and the row present leave the
                                    // provider untouched.
                                    val changed = item == null || item.revision != revision || (!deleted && row == null) || mirrored
                                    val nextRow = if (!changed) row else calendars.apply(
                                        calendarId, row, marker, body, deleted, mirrored, parent
                                    )
                                    // The observed body is left null here; the stored body is read
                                    // back after the group.
                                    observed[id] = Mapping(nextRow, revision, null)
                                    written += Triple(change, nextRow, false)
                                }
                            } catch (error: Exception) {
                                // A failed change gets no receipt, and a later failure overwrites
                                // an earlier message. The group continues, and the loop stops once
                                // this round's receipts are sent.
                                cursorError = error.message?.take(180) ?: "日历写入失败"
                            }
                        }
                        val rowIds = observed.mapNotNull { (key, value) -> value.row?.let { it to key } }.toMap()
                        // Mirrored and passthrough targets skip the read-back, so their index
                        // entries keep a null observed body.
                        val systemRows = if (mirrored || calendarId == null) emptyMap() else
                            calendars.rows(calendarId) { rowIds[it] ?: "native-$it" }
                                .associateBy(SystemCalendars.Row::id)
                        // Each written change is saved with its row and read-back body and gets a
                        // receipt; a deleted change saves no row id.
                        written.forEach { (change, row, remove) ->
                            val id = change.getString("event_id")
                            val revision = change.getLong("revision")
                            val systemRow = row?.let(systemRows::get)
                            index.save(target, id, row, revision, systemRow?.body)
                            // For mirrored targets the flag is stored per change and is true only
                            // when the change was passed through.
                            if (mirrored) passthroughStore.edit().putBoolean("system:$target", remove).commit()
                            receipts.put(JSONObject().put("target", target).put("event_id", id).put("revision", revision))
                        }
                    }
                    // Sends this round's receipts with any error; the reply holds the next pending
                    // batch.
                    pending = exchange(packet(receipts = receipts).also { cursorError?.let { message -> it.put("error", message) } })
                    if (cursorError != null) break
                }
            } catch (failure: Exception) {
                // Reports the failure to the server, then rethrows so runAsync logs it and reports
                // false. After an account switch, the report fails the same check and is dropped.
                runCatching { exchange(JSONObject().put("error", failure.message?.take(180) ?: "手机日历同步中断")) }
                throw failure
            }
        }
    }

    /**
     * Every exchange carries changes, receipts and upload_complete, which default to empty arrays
     * and false.
     */
    private fun packet(changes: JSONArray = JSONArray(), receipts: JSONArray = JSONArray(), complete: Boolean = false) =
        JSONObject().put("changes", changes).put("receipts", receipts).put("upload_complete", complete)

    /**
     * True when the phone has a visible, syncing Google calendar for the configured google_email
     * whose remote id or internal name equals target.
     */
    private fun passthrough(calendars: SystemCalendars, rows: List<NativeCalendar>, settings: JSONObject, target: String) =
        calendars.nativeGoogle(rows, target, settings.optString("google_email"))

    private companion object {
        // The fixed id lets start replace the job on reschedule; 900,000 ms is a 15-minute period.
        const val JOB_ID = 47122
        const val PERIOD_MILLIS = 900_000L
    }
}
