/*
 * Wraps Android's calendar provider for CalendarSync. It lists calendars and manages this owner's
 * local mirror calendars under an account named from the owner digest. rows reads events and their
 * reminders into JSON bodies shaped like Google Calendar API events, and apply writes such bodies
 * back as a batch of provider operations. Events this app inserts carry a package and marker pair,
 * so locate can find them again without a stored row id. Mirror writes go through the sync-adapter
 * URIs built by adapter.
 */
package com.welrenor.mobile.calendar

import android.Manifest
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Lowercase hex SHA-256 of the UTF-8 bytes, 64 characters, used to name per-owner files, accounts
 * and markers.
 */
internal fun digest(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

internal class SystemCalendars(private val context: Context, owner: String) {
    private val resolver: ContentResolver = context.contentResolver
    /**
     * The first 20 hex characters of the owner digest keep the mirror account distinct per owner;
     * selectable hides any local account with this prefix.
     */
    private val account = "Personal OS ${digest(owner).take(20)}"
    /**
     * Columns read by rows; all access is by column name, so their order is free.
     */
    private val eventCols = arrayOf("_id", "title", "description", "eventLocation", "dtstart", "dtend", "duration", "allDay", "eventTimezone", "eventEndTimezone", "rrule", "rdate", "exrule", "exdate", "availability", "original_id", "originalInstanceTime", "originalAllDay", "eventStatus", "customAppUri", "customAppPackage")

    /**
     * Both read and write permission must be granted.
     */
    fun permitted() = listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        .all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun calendars(): List<NativeCalendar> {
        val cols = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_TIME_ZONE,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars._SYNC_ID,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.SYNC_EVENTS
        )
        // requireNotNull turns a null cursor into an exception.
        return requireNotNull(resolver.query(CalendarContract.Calendars.CONTENT_URI, cols, null, null, null)).use { c ->
            buildList {
                while (c.moveToNext()) {
                    val id = c.num(CalendarContract.Calendars._ID)
                    val acct = c.str(CalendarContract.Calendars.ACCOUNT_NAME).orEmpty()
                    val kind = c.str(CalendarContract.Calendars.ACCOUNT_TYPE).orEmpty()
                    val name = c.str(CalendarContract.Calendars.NAME).orEmpty()
                    // The key suffix hashes type, account and internal name. For example, a
                    // calendar with _id 7 gets the key 7.<first 24 hex chars>.
                    val suffix = digest("$kind\n$acct\n$name").take(24)
                    val display = c.str(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME) ?: name
                    // An empty or unparseable zone id falls back to the device default zone.
                    val tz = c.str(CalendarContract.Calendars.CALENDAR_TIME_ZONE).orEmpty()
                        .takeIf { runCatching { ZoneId.of(it) }.isSuccess } ?: ZoneId.systemDefault().id
                    // Writable means at least contributor access; visible and syncing are nonzero
                    // flags.
                    add(NativeCalendar(
                        id,
                        // The provider ID prefix keeps the internal name unique per row.
                        "$id.$suffix",
                        display,
                        tz,
                        c.num(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                        acct,
                        kind,
                        c.str(CalendarContract.Calendars._SYNC_ID).orEmpty(),
                        name,
                        c.num(CalendarContract.Calendars.VISIBLE) != 0L,
                        c.num(CalendarContract.Calendars.SYNC_EVENTS) != 0L
                    ))
                }
            }
        }
    }

    /**
     * Excludes local calendars under any Personal OS account, other owners' included, so mirrors
     * cannot be picked as targets.
     */
    fun selectable() = calendars().filterNot {
        it.type == CalendarContract.ACCOUNT_TYPE_LOCAL && it.account.startsWith("Personal OS ")
    }

    /**
     * A blank email never matches. Otherwise the calendar must be under a Google account whose
     * name equals the email ignoring case, be visible and syncing, and have a _SYNC_ID or NAME
     * equal to id.
     */
    fun nativeGoogle(calendars: List<NativeCalendar>, id: String, email: String) = calendars.any {
        email.isNotBlank() && it.type == "com.google" &&
            it.account.equals(email, ignoreCase = true) && it.syncing && it.visible &&
            (it.remote == id || it.internalName == id)
    }

    /**
     * Both throw if the column is missing from the projection; str can return null, and callers
     * handle that.
     */
    private fun Cursor.str(name: String) = getString(getColumnIndexOrThrow(name))
    private fun Cursor.num(name: String) = getLong(getColumnIndexOrThrow(name))

    /**
     * Builds a sync-adapter URI for this owner's local account, which the provider needs for
     * creating calendars.
     */
    private fun adapter(uri: Uri) = uri.buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        .build()

    /**
     * The mirror's internal name is derived only from the target, so each target has one mirror
     * name per account.
     */
    private fun mirrorName(target: String) = "pos-" + digest(target)
    /**
     * Every local calendar under this owner's account, whatever its target.
     */
    fun ownedMirrors(calendars: List<NativeCalendar>) =
        calendars.filter { it.type == CalendarContract.ACCOUNT_TYPE_LOCAL && it.account == account }

    /**
     * Also matches by account, so a same-named calendar under another account is ignored.
     */
    fun mirrorRow(calendars: List<NativeCalendar>, target: String) =
        calendars.firstOrNull {
            it.type == CalendarContract.ACCOUNT_TYPE_LOCAL && it.account == account && it.internalName == mirrorName(target)
        }

    fun showMirror(id: Long, visible: Boolean) {
        val uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id)
        resolver.update(adapter(uri), ContentValues().apply {
            put(CalendarContract.Calendars.VISIBLE, if (visible) 1 else 0)
        }, null, null)
    }

    // Creates the local mirror calendar for a target, or updates its label and
    // visibility when they differ.
    fun mirror(target: String, role: String, visible: Boolean = true): Long {
        // Reads a fresh calendars() list on each call, so a mirror created earlier in the same run
        // is found.
        val existing = mirrorRow(calendars(), target)
        // Role plan gets the plan label and colour; any other role gets the other ones.
        val wanted = if (role == "plan") "Personal OS · 计划" else "Personal OS · 实际"
        if (existing == null) {
            val uri = requireNotNull(resolver.insert(
                adapter(CalendarContract.Calendars.CONTENT_URI),
                ContentValues().apply {
                    put(CalendarContract.Calendars.ACCOUNT_NAME, account)
                    put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                    put(CalendarContract.Calendars.OWNER_ACCOUNT, account)
                    put(CalendarContract.Calendars.NAME, mirrorName(target))
                    put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, wanted)
                    put(CalendarContract.Calendars.CALENDAR_COLOR, if (role == "plan") 0xFF5588CE.toInt() else 0xFF448679.toInt())
                    // The access level is read-only; events reach the mirror through the
                    // sync-adapter URIs in apply.
                    put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_READ)
                    put(CalendarContract.Calendars.VISIBLE, if (visible) 1 else 0)
                    put(CalendarContract.Calendars.SYNC_EVENTS, 1)
                    put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, ZoneId.systemDefault().id)
                }
            ))
            // Returns the new row id parsed from the insert URI.
            return ContentUris.parseId(uri)
        }
        // existing.name holds the display name, because calendars() stores it there, so it is
        // compared with the wanted label.
        if (existing.visible != visible || existing.name != wanted)
            resolver.update(adapter(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, existing.id)), ContentValues().apply {
                put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, wanted)
                put(CalendarContract.Calendars.VISIBLE, if (visible) 1 else 0)
            }, null, null)
        return existing.id
    }

    /**
     * All-day dates are read in UTC, as apply stores them; timed values keep the instant and
     * attach the event zone. For example, 0 ms with all set gives the date 1970-01-01.
     */
    private fun date(ms: Long, all: Boolean, zone: String) = if (all)
        JSONObject().put("date", Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().toString())
    else JSONObject().put("dateTime", Instant.ofEpochMilli(ms).toString()).put("timeZone", zone)

    /**
     * A provider event with its JSON body and its marker, which is set only when this package
     * inserted the event.
     */
    data class Row(val id: Long, val body: JSONObject, val marker: String?)

    /**
     * resolve turns a parent row id into the event id used as recurringEventId.
     */
    fun rows(calendar: Long, resolve: (Long) -> String): List<Row> {
        // Only non-deleted rows of this calendar, ordered by _id.
        val rows = requireNotNull(resolver.query(CalendarContract.Events.CONTENT_URI, eventCols, "calendar_id=? and deleted=0", arrayOf(calendar.toString()), "_id")).use { c -> buildList {
            while (c.moveToNext()) {
                val id = c.num("_id")
                val all = c.num("allDay") != 0L
                val tz = c.str("eventTimezone") ?: ZoneId.systemDefault().id
                val start = c.num("dtstart")
                // dtend wins. Otherwise the end is start plus the parsed duration, which recurring
                // events store instead of dtend.
                val end = c.str("dtend")?.toLongOrNull() ?: (start + duration(c.str("duration"), all))
                // The end is forced to at least start plus 1 ms, so no body ends at or before its
                // start.
                val body = JSONObject().put("summary", c.str("title").orEmpty())
                    .put("start", date(start, all, tz))
                    .put("end", date(end.coerceAtLeast(start + 1), all, c.str("eventEndTimezone") ?: tz))
                c.str("description")?.let { body.put("description", it) }
                c.str("eventLocation")?.let { body.put("location", it) }
                // Free availability becomes transparency transparent; busy leaves the key out.
                if (c.num("availability") == CalendarContract.Events.AVAILABILITY_FREE.toLong()) body.put("transparency", "transparent")
                val recurrence = JSONArray()
                // Each field may hold several newline-separated values, and each becomes its own
                // entry. For example, rrule FREQ=DAILY becomes RRULE:FREQ=DAILY.
                listOf("rrule" to "RRULE", "rdate" to "RDATE", "exrule" to "EXRULE", "exdate" to "EXDATE").forEach { (field, key) ->
                    c.str(field)?.split("\n")?.filter { it.isNotEmpty() }?.forEach { recurrence.put("$key:$it") }
                }
                if (recurrence.length() > 0) body.put("recurrence", recurrence)
                // A recurring exception gets its parent's event id and its original start in the
                // event zone.
                c.str("original_id")?.toLongOrNull()?.let { parent ->
                    body.put("recurringEventId", resolve(parent))
                    body.put("originalStartTime", date(c.num("originalInstanceTime"), c.num("originalAllDay") != 0L, tz))
                }
                if (c.num("eventStatus") == CalendarContract.Events.STATUS_CANCELED.toLong()) body.put("status", "cancelled")
                // A customAppUri counts as a marker only when customAppPackage is this package.
                val marker = c.str("customAppUri")?.takeIf { c.str("customAppPackage") == context.packageName }
                add(Row(id, body, marker))
            }
        }}
        val byId = rows.associateBy { it.id }
        // Reminders are looked up in chunks, so each IN list binds at most 400 parameters.
        byId.keys.chunked(400).forEach { chunk ->
            requireNotNull(resolver.query(
                CalendarContract.Reminders.CONTENT_URI,
                arrayOf(CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.MINUTES),
                "${CalendarContract.Reminders.EVENT_ID} in (${chunk.joinToString(",") { "?" }}) and ${CalendarContract.Reminders.METHOD} in (${CalendarContract.Reminders.METHOD_ALERT},${CalendarContract.Reminders.METHOD_DEFAULT})",
                chunk.map { it.toString() }.toTypedArray(),
                "${CalendarContract.Reminders.EVENT_ID},${CalendarContract.Reminders.MINUTES}"
            )).use { reminders -> while (reminders.moveToNext()) {
                // getValue cannot miss, because the query asks only for ids taken from byId.
                val body = byId.getValue(reminders.getLong(0)).body
                // The first reminder for an event creates the block with useDefault false, and
                // each reminder adds a popup override in minutes order.
                val block = body.optJSONObject("reminders") ?: JSONObject()
                    .put("useDefault", false)
                    .put("overrides", JSONArray())
                    .also { body.put("reminders", it) }
                block.getJSONArray("overrides").put(
                    JSONObject().put("method", "popup").put("minutes", reminders.getInt(1))
                )
            }}
        }
        return rows
    }

    private fun duration(value: String?, all: Boolean): Long {
        // Without a stored duration, all-day events last a day and others an hour.
        if (value == null) return if (all) 86_400_000L else 3_600_000L
        // Weeks are converted by hand because Duration.parse has no week unit; for example, P2W
        // gives 14 days, 1,209,600,000 ms.
        if (value.matches(Regex("P[0-9]+W"))) return Duration.ofDays(value.drop(1).dropLast(1).toLong() * 7).toMillis()
        // Seconds-only values such as P3600S lack the T that Duration.parse needs and become
        // PT3600S; other values are parsed as they are and may throw.
        return Duration.parse(if (value.matches(Regex("P[0-9]+S"))) "PT${value.drop(1)}" else value).toMillis()
    }

    /**
     * An all-day date maps to UTC midnight. A dateTime is tried as an instant first, then as a
     * local time in its timeZone or the device zone.
     */
    private fun millis(date: JSONObject): Long = if (date.has("date")) LocalDate.parse(date.getString("date"))
        .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() else date.getString("dateTime").let { value ->
        runCatching { Instant.parse(value) }.getOrElse {
            LocalDateTime.parse(value).atZone(ZoneId.of(date.optString("timeZone", ZoneId.systemDefault().id))).toInstant()
        }.toEpochMilli()
    }

    /**
     * Depends only on account, target and event, so the same event always gets the same marker;
     * rows and CalendarSync check its prefix.
     */
    fun marker(target: String, event: String) = "welrenor-calendar:" + digest("$account\n$target\n$event")

    /**
     * Returns the first matching non-deleted row id in the calendar, or null.
     */
    private fun find(cal: Long, selection: String, values: Array<String>): Long? = requireNotNull(resolver.query(
        CalendarContract.Events.CONTENT_URI, arrayOf("_id"), "calendar_id=? and deleted=0 and $selection",
        arrayOf(cal.toString(), *values), null
    )).use { if (it.moveToFirst()) it.getLong(0) else null }

    fun locate(cal: Long, known: Long?, marker: String): Long? {
        // The known id is used only while it still exists, undeleted, in this calendar.
        known?.let { if (find(cal, "_id=?", arrayOf(it.toString())) != null) return it }
        // Otherwise look the event up by this app's marker.
        return find(cal, "customAppPackage=? and customAppUri=?", arrayOf(context.packageName, marker))
    }

    fun apply(cal: Long, existing: Long?, marker: String, body: JSONObject, deleted: Boolean, mirror: Boolean, parent: Long?): Long? {
        // Mirror writes use sync-adapter URIs; native calendars are written as an ordinary app.
        val events = if (mirror) adapter(CalendarContract.Events.CONTENT_URI) else CalendarContract.Events.CONTENT_URI
        val reminders = if (mirror) adapter(CalendarContract.Reminders.CONTENT_URI) else CalendarContract.Reminders.CONTENT_URI
        if (deleted) {
            // Deletes only when a row was found; the null result leaves the index entry without a
            // row id.
            existing?.let { resolver.delete(ContentUris.withAppendedId(events, it), null, null) }
            return null
        }
        // A body without start falls back to originalStartTime.
        val start = body.optJSONObject("start") ?: body.getJSONObject("originalStartTime")
        val all = start.has("date")
        val startAt = millis(start)
        val end = body.optJSONObject("end")
        // A missing end defaults to one day or one hour, matching duration().
        val endAt = end?.let(::millis) ?: (startAt + if (all) 86_400_000L else 3_600_000L)
        val recurrence = body.optJSONArray("recurrence")
        val values = ContentValues().apply {
            put("calendar_id", cal)
            put("title", body.optString("summary", ""))
            put("description", body.optString("description").ifEmpty { null })
            put("eventLocation", body.optString("location").ifEmpty { null })
            put("dtstart", startAt)
            put("allDay", if (all) 1 else 0)
            // All-day events are stored in UTC.
            put("eventTimezone", if (all) "UTC" else start.optString("timeZone", ZoneId.systemDefault().id))
            // The end zone comes from end's timeZone, then start's, then the device zone; with no
            // end object it is stored as null.
            put("eventEndTimezone", if (all) "UTC" else end?.optString("timeZone", start.optString("timeZone", ZoneId.systemDefault().id)))
            put("eventStatus", if (body.optString("status") == "cancelled") CalendarContract.Events.STATUS_CANCELED else CalendarContract.Events.STATUS_CONFIRMED)
            put("availability", if (body.optString("transparency") == "transparent") CalendarContract.Events.AVAILABILITY_FREE else CalendarContract.Events.AVAILABILITY_BUSY)
            // Package and marker are set only on insert, so updates keep the row's existing
            // marker.
            if (existing == null) {
                put("customAppPackage", context.packageName)
                put("customAppUri", marker)
            }
            // Replace the complete recurrence set.
            listOf("RRULE" to "rrule", "RDATE" to "rdate", "EXRULE" to "exrule", "EXDATE" to "exdate").forEach { (key, field) ->
                put(field, (0 until (recurrence?.length() ?: 0)).mapNotNull { recurrence?.getString(it) }
                    .filter { it.substringBefore(':').substringBefore(';') == key }
                    .map { it.substringAfter(':') }.joinToString("\n").ifEmpty { null })
            }
            // Recurring events store a duration instead of dtend; for example, a timed 9:00–10:30
            // event gives PT5400S and a two-day all-day event gives P2D. Other events clear
            // duration and set dtend.
            if (recurrence != null && recurrence.length() > 0) {
                putNull("dtend")
                val duration = endAt - startAt
                put("duration", if (all) "P${duration / 86_400_000L}D" else "PT${duration / 1000L}S")
            } else {
                putNull("duration")
                put("dtend", endAt)
            }
            body.optJSONObject("originalStartTime")?.let { original ->
                // A recurring exception needs the local ID of its master event.
                put("original_id", requireNotNull(parent) { "等待重复日程主事件" })
                // Original instance time is parsed like start, and originalAllDay follows whether
                // it carries a date.
                put("originalInstanceTime", millis(original))
                put("originalAllDay", if (original.has("date")) 1 else 0)
            }
        }
        // The event operation goes first, so reminder inserts for a new event can refer back to
        // result 0.
        val ops = arrayListOf<ContentProviderOperation>()
        // The update expects exactly one row, so applyBatch throws if the row is gone.
        ops += if (existing == null) ContentProviderOperation.newInsert(events).withValues(values).build()
        else ContentProviderOperation.newUpdate(ContentUris.withAppendedId(events, existing)).withValues(values).withExpectedCount(1).build()
        // Existing alert and default reminders are deleted first, so the body's overrides replace
        // them; reminders with other methods remain.
        if (existing != null) ops += ContentProviderOperation.newDelete(reminders)
            .withSelection("${CalendarContract.Reminders.EVENT_ID}=? and ${CalendarContract.Reminders.METHOD} in (?,?)",
                arrayOf(existing.toString(), CalendarContract.Reminders.METHOD_DEFAULT.toString(), CalendarContract.Reminders.METHOD_ALERT.toString()))
            .build()
        body.optJSONObject("reminders")?.optJSONArray("overrides")?.let { overrides ->
            for (i in 0 until overrides.length()) {
                val override = overrides.getJSONObject(i)
                // Only popup overrides are written, each stored as an alert.
                if (override.optString("method") != "popup") continue
                val reminder = ContentProviderOperation.newInsert(reminders)
                    .withValue(CalendarContract.Reminders.MINUTES, override.getInt("minutes"))
                    .withValue(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
                // A new event's ID comes from the first operation's result.
                if (existing == null) reminder.withValueBackReference(CalendarContract.Reminders.EVENT_ID, 0)
                else reminder.withValue(CalendarContract.Reminders.EVENT_ID, existing)
                ops += reminder.build()
            }
        }
        val result = resolver.applyBatch(CalendarContract.AUTHORITY, ops)
        // A new event returns the id parsed from the first result's URI; an update returns the
        // existing id.
        return existing ?: ContentUris.parseId(requireNotNull(result[0].uri))
    }
}
