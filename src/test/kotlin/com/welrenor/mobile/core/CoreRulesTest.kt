/*
 * Tests core decision rules. They cover the accessibility self-repair cycle, driven through a fake
 * settings Access and a captured scheduler, and text-change classification. Most of the file
 * covers the dashboard: its local-day windows, daily metric summaries and their merge,
 * authorization updates and data trimming, the complete-week check, and the island snapshot built
 * from an outlook composite.
 */
package com.welrenor.mobile.core

import java.time.*
import java.time.ZoneOffset.UTC
import org.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    /**
     * Fake settings: every write is logged in writes and becomes the new enabled list, so later
     * reads see it; pending and writable are set per test.
     */
    private class FakeAccess(var services: List<String>, var writable: Boolean = true, var pending: Boolean = false) :
        AccessibilityRecovery.Access {
        val writes = mutableListOf<List<String>>()
        override fun enabledServices() = services
        override fun writeEnabledServices(services: List<String>) { writes += services; this.services = services }
        override fun setRepairPending(pending: Boolean) { this.pending = pending }
        override fun repairPending() = pending
        override fun canWrite() = writable
    }

    private val me = "pkg/.Input"

    @Test fun recoveryTogglesDisconnectedServiceAfterGraceAndRetryDelay() {
        val access = FakeAccess(listOf("other", me))
        val tasks = mutableListOf<Pair<Long, () -> Unit>>()
        // The scheduler lambda only records (delay, task), so the test decides when a restore
        // runs.
        val recovery = AccessibilityRecovery(setOf(me), access, { d, t -> tasks += d to t })
        // Disconnection at 0 starts the grace period; 9 999 is still inside it and 10 000 is not,
        // so the service is removed, the repair is marked pending and a restore is queued.
        for (t in listOf(0L, 9_999L, 10_000L, 10_100L)) recovery.check(t, connected = false) // grace, disable, restore pending
        // Exactly one write (the list without me), one task delayed 750 ms, and the pending flag
        // set.
        assertEquals(listOf(listOf("other")) to (750L to true), access.writes to (tasks.single().first to access.pending))
        tasks.single().second()
        // Running the queued task puts me back and clears the pending flag.
        assertEquals(listOf("other", me) to false, access.services to access.pending)
        // No disable happens up to 69 999; 70 000 reports connected and 80 000 begins a new grace
        // period, so only the disable and the restore were written.
        recovery.check(69_999, connected = false) // retry delay
        recovery.check(70_000, connected = true)
        recovery.check(80_000, connected = false) // grace again
        assertEquals(2, access.writes.size)
        // A repair left pending (process died) is restored at the next check; without the grant nothing is tried.
        val dead = FakeAccess(listOf("other"), pending = true)
        // A pending flag found by a new instance is repaired on its first check, before any grace
        // period.
        AccessibilityRecovery(setOf(me), dead, { _, _ -> }).check(0, connected = false)
        assertEquals(listOf("other", me) to false, dead.services to dead.pending)
        val locked = FakeAccess(listOf(me), writable = false)
        // Without write access, even a zero grace period changes nothing.
        AccessibilityRecovery(setOf(me), locked, { _, _ -> }, graceMs = 0).check(0, connected = false)
        assertTrue(locked.writes.isEmpty())
    }

    @Test fun recoveryRestoresWhenStoppedOrWhenDisablingFails() {
        val access = FakeAccess(listOf(me))
        var task = {}
        val recovery = AccessibilityRecovery(setOf(me), access, { _, t -> task = t }, graceMs = 0)
        // graceMs 0 disables on the first check and queues the restore.
        recovery.check(0, connected = false)
        // stop restores at once; the stale queued task then writes nothing more, as writes shows.
        recovery.stop()
        task()
        assertEquals(listOf(listOf(), listOf(me)) to false, access.writes to access.pending)
        // Delegates everything to a FakeAccess except the write, which throws.
        val failing = object : AccessibilityRecovery.Access by FakeAccess(listOf(me)) {
            override fun writeEnabledServices(services: List<String>) { error("denied") }
        }
        // The write error propagates out of check.
        assertThrows(IllegalStateException::class.java) {
            AccessibilityRecovery(setOf(me), failing, { _, _ -> }, graceMs = 0).check(0, connected = false)
        }
        // The pending flag is not left set after the failed disable.
        assertFalse(failing.repairPending())
    }

    @Test fun textChangeClassification() {
        // The password flag gives PASSWORD whatever the counts; all zeros give NONE; (4, 0, 0)
        // gives CLEARED; (4, 0, 1) and (0, 3, 3) give TEXT.
        assertEquals("PASSWORD NONE CLEARED TEXT TEXT", listOf(listOf(1, 0, 0, 0), listOf(0, 0, 0, 0), listOf(0, 4, 0, 0), listOf(0, 4, 0, 1),
            listOf(0, 0, 3, 3)).joinToString(" ") { (p, b, a, n) -> TextChange.classify(p == 1, b, a, n).name })
        // A negative count is rejected.
        assertThrows(IllegalArgumentException::class.java) { TextChange.classify(true, -1, 0, 0) }
    }

    @Test fun windowFollowsLocalDaysAcrossDaylightSaving() {
        val berlin = ZoneId.of("Europe/Berlin")
        // Europe/Berlin moves its clocks forward on this day, so the local day runs from 23:00Z to
        // 22:00Z and lasts 23 hours; sleepFrom starts one local day earlier.
        val day = DashboardWindow.parse("2024-03-31", 1, berlin)
        assertEquals("2024-03-30T23:00:00Z 2024-03-31T22:00:00Z 2024-03-29T23:00:00Z", "${day.from} ${day.to} ${day.sleepFrom}")
        // Seven days ending on that day start six local days earlier, at 23:00Z.
        assertEquals("2024-03-24T23:00:00Z", DashboardWindow(LocalDate.of(2024, 3, 31), 7, berlin).from.toString())
        // days must lie between 1 and 7.
        for (days in listOf(0, 8)) assertThrows(IllegalArgumentException::class.java) { DashboardWindow.parse("2024-03-31", days, UTC) }
        val t = Instant.ofEpochMilli(1000)
        // Midpoints round down: 1000 and 1005 give 1002; spans under 2 ms give null.
        assertEquals(listOf(null, 1001L, 1002L), listOf(1001L, 1002L, 1005L).map { DashboardWindow.midpoint(t, Instant.ofEpochMilli(it))?.toEpochMilli() })
    }

    @Test fun dailySummaryKeepsNewestRowPerDeviceAndMerges() {
        val start = Instant.parse("2024-03-05T00:00:00Z")
        // Focus rows whose algorithm defaults to continuity; device, value and computed_at vary
        // per row.
        fun row(device: Int, value: Any, at: String, algorithm: String = "continuity") = JSONObject()
            .put("metric", "focus").put("algorithm", algorithm).put("source_device_id", device).put("value", value).put("computed_at", at)
        // Device 1 has two rows and the later computed_at (value 30) wins; device 3's value is a
        // string and device 4 uses another algorithm, so neither counts.
        val rows = JSONArray().put(row(1, 30, "2024-03-05T09:00:00Z")).put(row(1, 90, "2024-03-05T08:00:00Z"))
            .put(row(2, 10, "")).put(row(3, "5", "")).put(row(4, 99, "", "other"))
        val left = DashboardDaily.summarize(rows, "focus", "continuity", "2024-03-05", start)
        // Two counted values, 30 and 10: mean 20, min 10, max 30.
        assertEquals("""{"metric":"focus","algorithm":"continuity","day":"2024-03-05","":"$start","count":2,"value":20,"min":10,"max":30}""",
            left.toString())
        val right = DashboardDaily.summarize(JSONArray().put(row(5, 50, "")), "focus", "continuity", "2024-03-05", start)
        val merged = DashboardDaily.merge(left, right)
        // The merge weights means by count, (2·20 + 1·50) / 3 = 30.0, and takes min 10 and max 50
        // across both.
        assertEquals("3 30.0 10.0 50.0 $start", "${merged["count"]} ${merged["value"]} ${merged["min"]} ${merged["max"]} ${merged[""]}")
        val empty = DashboardDaily.summarize(JSONArray(), "focus", "continuity", "2024-03-05", start)
        // Merging an empty summary leaves the other summary unchanged.
        assertEquals(right.toString(), DashboardDaily.merge(empty, right).toString()) // empty: value, min, max null
    }

    @Test fun authorizationBlocksTrimsAndRoundTrips() {
        val all = DashboardAuthorization.ALL
        // The first update of a default instance gives revision 1 with health blocked.
        val a1 = DashboardAuthorization().update(true, emptySet(), setOf("health"), false)
        assertEquals(DashboardAuthorization(1, false, setOf("health")), a1)
        // An update that changes nothing returns the same instance and keeps the revision.
        assertSame(a1, a1.update(true, emptySet(), setOf("health"), false))
        // Two changing updates take the revision from 1 to 3 and leave every area but health
        // blocked.
        val a3 = a1.update(false, emptySet(), emptySet(), true).update(false, setOf("health"), emptySet(), false) // rejected, then one success
        assertEquals(DashboardAuthorization(3, true, all - "health"), a3)
        // The next change unblocks everything and bumps the revision to 4.
        assertEquals(DashboardAuthorization(4, false, emptySet()), a3.update(true, all, emptySet(), false))
        assertEquals(a3, DashboardAuthorization.parse(a3.json()))
        // Unknown area names are dropped when parsing.
        assertEquals(setOf("units"), DashboardAuthorization.parse(JSONObject("""{"blocked":["units","bogus"]}""")).blocked)
        // Data keys map to areas: stateDaily to states, calendars to schedule, units to units.
        assertEquals(listOf("states", "schedule", "units"), listOf("stateDaily", "calendars", "units").map(DashboardAuthorization::area))

        val data = JSONObject("""{"health":[1],"events":[1],"units":[1],"snapshot":{"health":1,"schedule":1,"state":1}}""")
        // Blocking health and schedule empties the health and events arrays and removes those two
        // keys from snapshot. It also adds an empty calendars array and stamps cacheAuthRevision
        // with the revision.
        DashboardAuthorization(7, false, setOf("health", "schedule")).trim(data)
        assertEquals("""{"health":[],"events":[],"units":[1],"snapshot":{"state":1},"calendars":[],"cacheAuthRevision":7}""", data.toString())
        // With the second field true, snapshot becomes null, units is emptied and a connectors
        // entry is added.
        val invalid = DashboardAuthorization(8, true, emptySet()).trim(JSONObject("""{"snapshot":{},"units":[1]}"""))
        assertTrue(invalid.isNull("snapshot") && invalid.getJSONArray("units").length() == 0 && invalid.has("connectors"))
    }

    @Test fun completeWeekNeedsEveryMetricOnEachOfSevenDays() {
        // Builds one row per metric and algorithm for each of seven days ending on the given day,
        // optionally skipping one metric:day pair.
        fun week(skip: String? = null) = JSONObject().put("stateDaily", JSONArray().apply {
            for ((metric, algorithm) in DashboardDaily.algorithms) for (d in 0L..6L) {
                val day = LocalDate.parse("2024-03-10").minusDays(d).toString()
                if ("$metric:$day" != skip) put(JSONObject().put("metric", metric).put("algorithm", algorithm).put("day", day).put("count", 1))
            }
        })
        // The stress algorithm is hidden (""), so stress rows must carry "" to count.
        assertTrue(DashboardAuthorization.completeWeek(week(), "2024-03-10"))
        // One missing metric-day makes the week incomplete.
        assertFalse(DashboardAuthorization.completeWeek(week("stress:2024-03-04"), "2024-03-10"))
        // Ending the week a day later needs a day with no rows, so the check fails.
        assertFalse(DashboardAuthorization.completeWeek(week(), "2024-03-11"))
    }

    /**
     * Wraps the components in a composite with the fixed value 61.
     */
    private fun outlook(status: String, vararg rows: Triple<String, Any, String>) = JSONObject().put("composite", JSONObject()
        .put("status", status).put("value", 61).put("components", JSONArray().apply {
            rows.forEach { (m, v, t) -> put(JSONObject().put("metric", m).put("value", v).put("t", t)) }
        }))

    @Test fun islandSnapshotTakesEachMetricsNewestUsableRow() {
        val now = Instant.parse("2024-03-05T10:00:00Z")
        fun t(time: String) = "2024-03-05T$time:00Z"
        // At 10:00 the energy row from 10:02 lies in the future and is ignored, so the 09:00
        // reading of 90 is the newest usable one.
        val partial = IslandSnapshot.fromOutlook(outlook("available", Triple("energy", 70, t("08:10")), Triple("energy", 90, t("09:00")),
            Triple("energy", 95, t("10:02")), Triple("focus", 72.5, t("09:40")), Triple("load", 150, t("09:00"))), now)
        // Focus 72.5 rounds to 73; load 150 yields no reading, interruption cost has no row, and
        // the composite shows none.
        assertEquals("— 90 73 — —", partial.metrics.joinToString(" ") { it.reading }) // composite needs all four
        // Only metrics with readings get slides, and the index wraps, so −1 is the last slide.
        assertEquals(listOf("energy", "focus", "focus"), listOf(0, 1, -1).map { partial.slide(it).metric })
        // The data time spans the earliest and latest rows used.
        assertEquals("记录 03/05 09:00–09:40", partial.dataTime(UTC))
        assertEquals("综合状态  —\n精力  90 · 09:00\n专注  73 · 09:40\n负荷  —\n打断开销  —", partial.detail(UTC))

        val full = IslandSnapshot.fromOutlook(outlook("available", Triple("energy", 1, "2024-03-04T23:00:00Z"),
            *listOf("focus", "load", "interruption_cost").map { Triple(it, 100, t("09:00")) }.toTypedArray()), now)
        // With all four components usable, the composite takes the outlook value 61 and the latest
        // component time.
        assertEquals(61.0 to Instant.parse(t("09:00")), full.metrics[0].value to full.metrics[0].at)
        // When the rows span two days, both ends carry their date.
        assertEquals("记录 03/04 23:00–03/05 09:00", full.dataTime(UTC))
        val none = IslandSnapshot.fromOutlook(outlook("available"), now)
        // With no components only the composite slide remains, and the data time shows the
        // no-records text.
        assertEquals(listOf("composite") to "暂无状态记录", none.slides.map { it.metric } to none.dataTime(UTC))
    }
}
