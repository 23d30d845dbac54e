/*
 * Checks DashboardRepository.load and cached against a MockWebServer whose dispatcher imitates the
 * dashboard API. start() installs the dispatcher, starts the server and points the app at it, so
 * any test that expects network answers calls it first. Before answering, the dispatcher logs each
 * path into paths and looks in codes, so a test can fail one endpoint, before or between loads, by
 * putting a status there. The tests then read the merged JSON: the per-area arrays, the errors
 * list with its messages and statuses, and what the cache keeps, flags or drops.
 */
package com.welrenor.mobile.dashboard

import com.welrenor.mobile.app
import com.welrenor.mobile.core.DashboardDaily
import com.welrenor.mobile.jsonObjects
import com.welrenor.mobile.useServer
import java.time.LocalDate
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardRepositoryTest {
    /**
     * One server per test instance; stop() shuts it down after each test.
     */
    private val server = MockWebServer()
    /** Path → status that overrides the normal answer; changeable between loads. */
    private val codes = Collections.synchronizedMap(mutableMapOf<String, Int>())
    /**
     * Every encoded path the dispatcher saw, in arrival order; synchronized because MockWebServer
     * dispatches on its own threads.
     */
    private val paths = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Default snapshot body, whose state.energy of 3 is checked in the first test; a test may
     * replace it before calling start().
     */
    private var snapshot = """{"state":{"energy":3},"health":{"steps":1},"schedule":{},"authorizations":[]}"""
    /**
     * A fixed day for tests whose outcome does not depend on today's date.
     */
    private val day = "2024-05-10"

    private fun start(): DashboardRepository {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // The path is logged before any override or auth check, so blocked and refused
                // requests still show up in paths.
                val path = url.encodedPath.also { paths += it }
                // An override wins over everything, so a path listed in codes fails with that
                // status even when the token is right.
                codes[path]?.let { return MockResponse().setResponseCode(it) }
                // Apart from overridden paths, any request without exactly this bearer token gets
                // 401.
                if (request.getHeader("Authorization") != "Bearer token-7") return MockResponse().setResponseCode(401)
                val metric = url.queryParameter("metric")
                // The echoed algorithm is the request's own parameter, else DashboardDaily's entry
                // for the metric, else an empty string.
                val algorithm = url.queryParameter("algorithm") ?: DashboardDaily.algorithms[metric].orEmpty()
                // Exact paths are matched first; then any request with a metric query gets one row
                // with value 3; then the list endpoints echo their last path segment, e.g.
                // /api/v1/connectors gives [{"id":"connectors"}]; anything else is 404.
                val body = when {
                    path == "/api/v1/snapshot" -> snapshot
                    path == "/api/v1/state/outlook" -> """{"metric":"energy"}"""
                    metric != null -> """[{"metric":"$metric","algorithm":"$algorithm","value":3}]"""
                    path in LISTS -> """[{"id":"${path.substringAfterLast('/')}"}]"""
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setHeader("Content-Type", "application/json").setBody(body)
            }
        }
        // The dispatcher is set before start, so the first request already goes through it.
        server.start()
        app().useServer(server)
        return DashboardRepository(app())
    }

    @After fun stop() = server.shutdown()

    /**
     * Returns the first error entry for the area, or null; the tests' !! turns a missing entry
     * into a failure.
     */
    private fun JSONObject.errorOf(area: String): JSONObject? =
        getJSONArray("errors").jsonObjects().firstOrNull { it.getString("area") == area }

    private fun JSONArray.first(key: String) = getJSONObject(0).getString(key)

    @Test
    fun loadGathersEveryAreaOfTheWindow() {
        val today = LocalDate.now()
        // A window of 2 starting today, so it also covers yesterday, as the stateDaily checks
        // below expect.
        val out = start().load(today.toString(), 2)
        assertEquals("[]", out.getJSONArray("errors").toString())
        assertEquals(3, out.getJSONObject("snapshot").getJSONObject("state").getInt("energy"))
        assertEquals("events", out.getJSONArray("events").first("id"))
        assertEquals("calendars", out.getJSONArray("calendars").first("id"))
        assertEquals("units", out.getJSONArray("units").first("id"))
        assertEquals("connectors", out.getJSONArray("connectors").first("id"))
        assertEquals(7, out.getJSONArray("states").length())
        assertEquals(9, out.getJSONArray("health").length())
        // Today only: the outlook.
        assertEquals("energy", out.getJSONObject("stateOutlook").getString("metric"))
        // Today's summaries come from the state rows, yesterday's from per-day requests.
        val daily = out.getJSONArray("stateDaily").jsonObjects()
        assertEquals(7, daily.count { it.getString("day") == today.toString() })
        assertEquals(7, daily.count { it.getString("day") == today.minusDays(1).toString() && it.getLong("count") == 1L })
        // The 3.0 comes from the dispatcher's one-row answer to each metric request.
        assertEquals(3.0, daily.first { it.getString("metric") == "focus" }.getDouble("value"), 0.0)
    }

    @Test
    fun forbiddenAreasComeBackBlockedWithTheirMessage() {
        // A null health section stands for health not being authorized on the phone.
        snapshot = """{"state":{},"health":null,"schedule":{},"authorizations":[]}"""
        codes["/api/v1/l1/units"] = 403
        // 403 and 500 give different messages, and the 500 message carries the status code.
        codes["/api/v1/connectors"] = 500
        val repository = start()
        val out = repository.load(day)
        assertEquals("手机尚未获得健康读取授权", out.errorOf("health")!!.getString("message"))
        assertEquals("计算单元运行详情仅向管理员开放", out.errorOf("units")!!.getString("message"))
        assertEquals("外部连接暂时读取失败（HTTP 500）", out.errorOf("connectors")!!.getString("message"))
        assertEquals(0, out.getJSONArray("health").length() + out.getJSONArray("units").length())
        // The snapshot handed back has its null health key removed, not kept as null.
        assertFalse(out.getJSONObject("snapshot").has("health"))
        // Health records are never requested once the snapshot shows health as unavailable.
        assertFalse(paths.contains("/api/v1/health/records"))
        // The cache keeps the blocks, and says why.
        val cached = repository.cached(day)!!
        // The health block is cached with status 403 although no HTTP 403 was served for it.
        assertEquals(403, cached.errorOf("health")!!.getInt("status"))
        assertEquals(403, cached.errorOf("units")!!.getInt("status"))
    }

    @Test
    fun unauthorizedGivesTheTokenErrorAloneAndDropsTheCache() {
        val repository = start()
        // A first good load fills the cache for day.
        repository.load(day)
        codes["/api/v1/connectors"] = 401
        // Round 1 has a 401 only on connectors; round 2 also has one on the snapshot, and the
        // result is still one error.
        for (round in 1..2) {
            val out = repository.load(day)
            val errors = out.getJSONArray("errors")
            assertEquals(1, errors.length())
            assertEquals("设备令牌无效或已撤销，请检查连接设置", errors.getJSONObject(0).getString("message"))
            assertTrue(out.isNull("snapshot"))
            // Data already loaded in the same call is discarded, not returned beside the token
            // error.
            assertEquals(0, out.getJSONArray("events").length() + out.getJSONArray("states").length())
            assertNull(repository.cached(day))
            codes["/api/v1/snapshot"] = 401
        }
    }

    @Test
    fun cachedAndUnreachableServerGiveTheLastLoad() {
        val repository = start()
        repository.load(day)
        val cached = repository.cached(day)!!
        // A cached copy is marked fromCache.
        assertTrue(cached.getBoolean("fromCache"))
        assertEquals("events", cached.getJSONArray("events").first("id"))
        assertEquals(7, cached.getJSONArray("states").length())
        // After shutdown the server is unreachable, so load falls back to the cache for the same
        // day.
        server.shutdown()
        val offline = repository.load(day)
        assertTrue(offline.getBoolean("cached"))
        assertEquals("暂时无法连接服务器，正在显示本机缓存", offline.errorOf("snapshot")!!.getString("message"))
        assertEquals("events", offline.getJSONArray("events").first("id"))
        // A day never loaded gets the no-cache message, empty areas, and no cache entry.
        val none = repository.load("2024-05-11")
        assertEquals("暂时无法连接服务器，尚无本机缓存", none.errorOf("snapshot")!!.getString("message"))
        assertEquals(0, none.getJSONArray("events").length())
        assertNull(repository.cached("2024-05-11"))
    }

    @Test
    fun badDateAndMissingConfigGiveTheirError() {
        // Built before start(), so no server is configured yet and load reports only the config
        // error.
        val repository = DashboardRepository(app())
        assertEquals("请先设置服务器地址、设备编号和设备令牌", repository.load(day).errorOf("config")!!.getString("message"))
        assertNull(repository.cached(day))
        start()
        // An impossible date, a window of 8 and a window of 0 each give exactly one date error; a
        // window of 2 is accepted in the first test.
        for ((date, days) in listOf("2024-02-30" to 1, day to 8, day to 0)) {
            val errors = repository.load(date, days).getJSONArray("errors")
            assertEquals("date", errors.getJSONObject(0).getString("area"))
            assertEquals(1, errors.length())
        }
        // An unparseable day gives null from cached rather than throwing.
        assertNull(repository.cached("nope"))
        // None of these loads reached the snapshot endpoint, so config and date checks come before
        // any request.
        assertTrue(paths.none { it.startsWith("/api/v1/snapshot") })
    }

    private companion object {
        /**
         * The list endpoints the dispatcher answers with a single id row.
         */
        val LISTS = setOf("/api/v1/schedule/events", "/api/v1/schedule/calendars", "/api/v1/l1/units", "/api/v1/connectors")
    }
}
