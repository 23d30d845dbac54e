package com.welrenor.mobile.calendar

import android.Manifest
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import com.welrenor.mobile.app
import com.welrenor.mobile.await
import com.welrenor.mobile.jsonObjects
import com.welrenor.mobile.useServer
import com.welrenor.shared.ServerConfig
import java.time.Instant
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The system calendar provider, which Robolectric does not serve: its tables in in-memory SQLite. */
private class CalendarStore : ContentProvider() {
    /**
     * Built lazily on the first provider call, with columns named as in CalendarContract. The test
     * inserts every value as text, so under SQLite affinity the columns declared integer turn
     * numeric strings such as "1" into integers, while untyped columns keep the text as stored.
     */
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("create table calendars(_id integer primary key, name, calendar_displayName, calendar_timezone, calendar_access_level integer, account_name, account_type, _sync_id, visible integer, sync_events integer)")
            execSQL("create table events(_id integer primary key, calendar_id integer, title, description, eventLocation, dtstart integer, dtend integer, duration, allDay integer default 0, eventTimezone, eventEndTimezone, rrule, rdate, exrule, exdate, availability integer, original_id integer, originalInstanceTime integer, originalAllDay integer, eventStatus integer, customAppUri, customAppPackage, deleted integer default 0)")
            execSQL("create table reminders(_id integer primary key, event_id integer, minutes integer, method integer)")
        }
    }
    /**
     * A URI with only the table segment, such as the Events content URI, keeps the caller's
     * selection. One with an id segment narrows to that row and ANDs the selection in parentheses,
     * so events/5 with "deleted=0" becomes "_id=5 and (deleted=0)".
     */
    private fun where(uri: Uri, selection: String?) =
        if (uri.pathSegments.size < 2) selection else "_id=${uri.lastPathSegment!!.toLong()}" + (selection?.let { " and ($it)" } ?: "")
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * The first path segment names the table, so the Calendars, Events and Reminders content URIs
     * map onto calendars, events and reminders; query parameters are not path segments and play no
     * part.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = db.query(uri.pathSegments[0], projection, where(uri, selection), args, null, null, order)
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(uri.pathSegments[0], null, values))
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = db.update(uri.pathSegments[0], values, where(uri, selection), args)
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete(uri.pathSegments[0], where(uri, selection), args)
}

@RunWith(RobolectricTestRunner::class)
class CalendarSyncTest {
    @Volatile private var connection: JSONObject? = JSONObject().put("active", false)
    /**
     * Server changes are handed out once: the exchange flagged upload_complete returns them and
     * resets this field to an empty array.
     */
    @Volatile private var pending = JSONArray()
    /**
     * Appended on the dispatcher thread while assertions read it on the test thread.
     */
    private val exchanges = Collections.synchronizedList(mutableListOf<JSONObject>())
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Routing is by exact request path; anything else gets 404.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/v1/schedule/phone/connection" -> connection?.let { MockResponse().setBody(it.toString()) } ?: MockResponse().setResponseCode(500)
                "/api/v1/schedule/phone/exchange" -> {
                    // The parsed body is recorded before the answer is built, so the change
                    // objects mutated below are the same ones the assertions later read.
                    val body = JSONObject(request.body.readUtf8()).also { exchanges += it }
                    val changes = body.optJSONArray("changes") ?: JSONArray()
                    val answer = when {
                        // Uploads are answered first, accepting each change with revision 1
                        // written onto the recorded objects themselves; a request carrying both
                        // changes and upload_complete therefore gets no pending changes.
                        changes.length() > 0 -> JSONObject().put("accepted", changes.apply { jsonObjects().forEach { it.put("revision", 1) } })
                        // Pending server changes go out only on an upload_complete exchange
                        // without changes, and only once.
                        body.optBoolean("upload_complete") -> JSONObject().put("pending", pending).also { pending = JSONArray() }
                        else -> JSONObject().put("pending", JSONArray())
                    }
                    MockResponse().setBody(answer.toString())
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    /**
     * Every test gets its own server instance, which is shut down after it.
     */
    @After fun stop() = server.shutdown()

    /**
     * Runs one sync on the app's calendarSync, waits with await until the callback has set result,
     * then returns it.
     */
    private fun sync(): Boolean {
        var result: Boolean? = null
        app().calendarSync.runAsync { result = it }
        await { result != null }
        return result!!
    }

    @Test
    fun localSyncUploadsTheChosenCalendarWritesServerChangesAndDoesNotEchoThem() {
        val app = app()
        app.useServer(server)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // Registers CalendarStore under CalendarContract.AUTHORITY so the app's resolver calls on
        // calendar URIs reach the in-memory tables.
        Robolectric.setupContentProvider(CalendarStore::class.java, CalendarContract.AUTHORITY)
        val resolver = app.contentResolver
        // Each value is stored through its string form; the row id is parsed back out of the URI
        // that insert returns.
        fun insert(uri: Uri, vararg pairs: Pair<String, Any>) = ContentUris.parseId(resolver.insert(uri, ContentValues().apply { pairs.forEach { (k, v) -> put(k, "$v") } })!!)
        fun calendar(name: String) = insert(CalendarContract.Calendars.CONTENT_URI, "name" to name, "account_name" to "me",
            "account_type" to "LOCAL", "calendar_access_level" to CalendarContract.Calendars.CAL_ACCESS_OWNER, "visible" to 1, "sync_events" to 1)
        // Events sit at whole hours after this midnight UTC, so hour 9 gives dtstart t0 + 32 400
        // 000 ms and a dtend one hour later.
        val t0 = Instant.parse("2025-03-03T00:00:00Z").toEpochMilli()
        fun event(calendar: Long, title: String, hour: Int) = insert(CalendarContract.Events.CONTENT_URI, "calendar_id" to calendar,
            "title" to title, "dtstart" to t0 + hour * 3_600_000L, "dtend" to t0 + (hour + 1) * 3_600_000L, "eventTimezone" to "UTC")
        val home = calendar("home")
        event(calendar("work"), "Not chosen", 8)
        val dentist = event(home, "Dentist", 9)
        val gym = event(home, "Gym", 18)
        insert(CalendarContract.Reminders.CONTENT_URI, "event_id" to dentist, "minutes" to 10, "method" to CalendarContract.Reminders.METHOD_ALERT)
        // The server addresses a calendar as "phone:" plus the key SystemCalendars gives it;
        // single fails the test unless exactly one listed calendar has the home row's id.
        val target = "phone:" + SystemCalendars(app, app.configStore.partition()).calendars().single { it.id == home }.key
        connection = JSONObject().put("active", true).put("settings", JSONObject().put("mode", "local")
            .put("calendars", JSONArray().put(JSONObject().put("id", target))))
        // Turns an hour offset into a dateTime/timeZone pair; hour 14 gives the instant at 14:00
        // UTC on t0's day.
        fun at(hour: Int) = JSONObject().put("dateTime", Instant.ofEpochMilli(t0 + hour * 3_600_000L).toString()).put("timeZone", "UTC")
        fun timed(title: String, hour: Int, minutes: Int) = JSONObject("""{"summary":"$title","reminders":{"overrides":[{"method":"popup","minutes":$minutes}]}}""")
            .put("start", at(hour)).put("end", at(hour + 1))
        // Builds one server change for the chosen calendar at revision 2; a deletion carries an
        // empty body.
        fun change(id: String, body: JSONObject, deleted: Boolean = false) =
            JSONObject().put("target", target).put("event_id", id).put("revision", 2).put("deleted", deleted).put("body", body)
        // The three pending changes cover each write path: a new server event, an edit of the
        // native Dentist row (addressed as "native-" plus its row id) and a deletion of Gym.
        pending = JSONArray().put(change("srv-1", timed("Review", 14, 15)))
            .put(change("native-$dentist", timed("Dentist moved", 10, 30))).put(change("native-$gym", JSONObject(), deleted = true))

        assertTrue(sync())
        val uploaded = exchanges.flatMap { it.getJSONArray("changes").jsonObjects() }
        // Only the home calendar's events are uploaded; the work calendar's event is left out
        // because the settings name only target.
        assertEquals(listOf("Dentist", "Gym"), uploaded.map { it.getJSONObject("body").getString("summary") })
        // Both uploads are first uploads, with base_revision 0 and a null base.
        assertTrue(uploaded.all { it.getString("calendar_id") == target && it.getLong("base_revision") == 0L && it.isNull("base") })
        // The Dentist's 10-minute alert reminder travels as a reminders override.
        assertEquals(10, uploaded[0].getJSONObject("body").getJSONObject("reminders").getJSONArray("overrides").jsonObjects()[0].getInt("minutes"))
        assertTrue(exchanges.any { it.getBoolean("upload_complete") && !it.has("error") })
        // The final exchange acknowledges all three server changes by event id, the deletion
        // included.
        assertEquals(setOf("srv-1", "native-$dentist", "native-$gym"), exchanges.last().getJSONArray("receipts").jsonObjects().map { it.getString("event_id") }.toSet())

        // No deleted filter is applied, so a row merely flagged as deleted would still appear.
        val rows = resolver.query(CalendarContract.Events.CONTENT_URI, arrayOf("_id", "title", "customAppPackage"), "calendar_id=$home", null, "_id")!!
            .use { c -> List(c.count) { c.moveToNext(); Triple(c.getLong(0), c.getString(1), c.getString(2)) } }
        // Gym's row is gone, Dentist was edited in place so its customAppPackage stays null, and
        // the server-created Review row carries the app's package name.
        assertEquals(listOf("Dentist moved" to null, "Review" to app.packageName), rows.map { it.second to it.third })
        // The same row id shows the edit updated the existing event instead of recreating it.
        assertEquals(dentist, rows[0].first)
        val reminders = resolver.query(CalendarContract.Reminders.CONTENT_URI, arrayOf("event_id", "minutes"), null, null, "event_id")!!
            .use { c -> List(c.count) { c.moveToNext(); c.getLong(0) to c.getInt(1) } }
        // The Dentist reminder now reads 30 instead of 10, and Review has its 15-minute reminder;
        // ordering by event_id puts Review last because its row was inserted later.
        assertEquals(listOf(dentist to 30, rows[1].first to 15), reminders)

        // What the sync wrote is not sent back as the user's edit.
        exchanges.clear()
        assertTrue(sync())
        // isNotEmpty keeps this from passing when no exchange took place at all.
        assertTrue(exchanges.isNotEmpty() && exchanges.all { it.getJSONArray("changes").length() == 0 })
    }

    @Test
    fun syncWithoutCalendarPermissionReportsTheErrorUnlessGoogleHasNothingPending() {
        app().useServer(server)
        // No calendar permission is granted in this test; Google mode with nothing pending still
        // succeeds and sends no exchange.
        connection = JSONObject("""{"active":true,"settings":{"mode":"google","pending":0}}""")
        assertTrue(sync())
        assertTrue(exchanges.isEmpty())
        // Local mode needs the calendar, so without the permission the sync still returns true but
        // reports the failure.
        connection = JSONObject("""{"active":true,"settings":{"mode":"local","calendars":[]}}""")
        assertTrue(sync())
        // Exactly one exchange carries the permission error text to the server.
        assertEquals("请在主手机授予日历读写权限", exchanges.single().getString("error"))
    }

    @Test
    fun configuredStartSchedulesTheJobAndTheJobRunsASync() {
        val app = app()
        val jobs = app.getSystemService(JobScheduler::class.java)
        // Nothing is scheduled before onCreate finds a saved configuration.
        assertTrue(jobs.allPendingJobs.isEmpty())
        // trimEnd drops the trailing slash of the MockWebServer base URL before it is saved.
        app.configStore.save(ServerConfig(server.url("/").toString().trimEnd('/'), 7, "token-7"))
        app.onCreate()
        // single also shows that onCreate scheduled exactly one job.
        val job = jobs.allPendingJobs.single()
        assertEquals(CalendarSyncJob::class.java.name, job.service.className)
        assertTrue(job.isPeriodic && job.isPersisted)

        val service = Robolectric.buildService(CalendarSyncJob::class.java).create().get()
        // JobParameters' hidden constructor only stores its arguments.
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        // Each parameter gets a default by its type: 0 for int, false for boolean, null for
        // everything else.
        val params = constructor.newInstance(*constructor.parameterTypes.map {
            when (it) { Int::class.javaPrimitiveType -> 0; Boolean::class.javaPrimitiveType -> false; else -> null }
        }.toTypedArray()) as JobParameters
        // true from onStartJob means the work continues after the call returns, so completion is
        // awaited through the shadow's jobFinished flag.
        assertTrue(service.onStartJob(params))
        await { shadowOf(service).isJobFinished }
        // The first request the server saw is the connection fetch made by the job's sync.
        assertEquals("/api/v1/schedule/phone/connection", server.takeRequest().path)
        // A successful sync finishes without asking for a reschedule.
        assertFalse(shadowOf(service).isRescheduleNeeded)
        // A failed sync finishes the job and asks for a retry.
        connection = null
        assertTrue(service.onStartJob(params))
        await { shadowOf(service).isRescheduleNeeded }
    }
}
