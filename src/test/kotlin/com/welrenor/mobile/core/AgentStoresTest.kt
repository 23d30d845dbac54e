/*
 * Tests the agent's file-backed stores, each rooted in a TemporaryFolder that JUnit creates fresh
 * for every test. They cover the per-user draft store with its revisioned text, submission
 * freezing and attachment spool, the conversation snapshot cache, the directory cache with
 * revisions and eviction, and the attention ledger. The draft and freeze tests reuse one store
 * across many calls, so each step depends on the state the previous step left.
 */
package com.welrenor.mobile.core

import com.welrenor.mobile.jsonObjects
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The draft store, the conversation and directory caches, the attention ledger. */
@RunWith(RobolectricTestRunner::class)
class AgentStoresTest {
    @get:Rule val dir = TemporaryFolder()
    private fun uuid() = UUID.randomUUID().toString()
    /**
     * Returns the message of the expected IllegalArgumentException so a test can compare the error
     * text.
     */
    private fun fails(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message

    @Test fun draftSaveKeepsNewestRevisionAndClearEmptiesOnExactMatch() {
        val store = AgentDraftStore(dir.root, "alice")
        val fresh = store.load()
        // A fresh draft starts at revision 0 with a generated draft_id that later saves must
        // repeat.
        assertTrue(fresh.getBoolean("fresh")); assertEquals(0, fresh.getLong("revision"))
        val id = fresh.getString("draft_id"); val bot = uuid()
        fun draft(text: String, revision: Long) = JSONObject().put("draft_id", id).put("text", text).put("revision", revision)
        // The string "null" for last_conversation_id is stored as JSON null, as the next
        // assertions show.
        val saved = store.save(draft("你好", 5).put("target_bot_ids", JSONArray(listOf(bot))).put("last_conversation_id", "null"))
        assertFalse(saved.getBoolean("fresh")); assertEquals(bot, saved.getJSONArray("target_bot_ids").getString(0))
        assertTrue(saved.isNull("last_conversation_id"))
        // A save at revision 4 is older than the stored 5, so the stored text wins.
        assertEquals("你好", store.save(draft("旧", 4)).getString("text"))
        // Drafts are kept per user: bob's store is still fresh after alice's save.
        assertTrue(AgentDraftStore(dir.root, "bob").load().getBoolean("fresh"))
        // Clearing at revision 4 is ignored because it does not match the stored 5; clearing at 5
        // empties the text and advances the revision to 6.
        assertEquals("你好", store.clear(draft("", 4)).getString("text"))
        val cleared = store.clear(draft("", 5))
        assertEquals("", cleared.getString("text")); assertEquals(6, cleared.getLong("revision"))
        // A save naming a different draft_id is refused.
        fails { store.save(draft("x", 7).put("draft_id", "A0000000-0000-4000-8000-000000000000")) }
    }

    @Test fun freezeSpoolsAttachmentsUntilTheReceiptIsTerminal() {
        val store = AgentDraftStore(dir.root, "alice")
        val draft = uuid(); val local = uuid(); val first = uuid(); val second = uuid()
        val photo = dir.newFile("p.jpg").apply { writeBytes(ByteArray(10) { it.toByte() }) }
        fun input(request: String, content: String = "看图") = JSONObject().put("draft_id", draft).put("client_request_id", request)
            .put("content", content).put("attachments", JSONArray().put(JSONObject().put("local_id", local)))
        val picked = { id: String, _: Boolean -> AgentDraftStore.Picked(id, "p.jpg", "image/jpeg", photo) }
        fun JSONObject.spooled() = getJSONObject("body").getJSONArray("attachments").getJSONObject(0)
        // pending_only settles just the submission of that request id.
        fun settle(request: String) = store.clear(JSONObject().put("pending_only", true).put("client_request_id", request))
        // a freeze that fails on its second attachment leaves no copy of the first behind
        val broken = uuid()
        // Two attachments: the first resolves, while the resolver throws for the second.
        val two = input(broken).put("attachments", JSONArray().put(JSONObject().put("local_id", local)).put(JSONObject().put("local_id", uuid())))
        assertThrows(FileNotFoundException::class.java) { store.freeze(two) { id, original -> if (id == local) picked(id, original) else throw FileNotFoundException() } }
        // No spooled file of the failed request survives; listFiles gives null when the directory
        // was never made, hence orEmpty.
        assertEquals(0, store.spool(broken, uuid()).parentFile!!.listFiles().orEmpty().size)
        val frozen = store.freeze(input(first), picked)
        val spooled = frozen.spooled()
        // The spooled copy carries the SHA-256 of the picked file.
        assertEquals(AgentDraftStore.fileHash(photo), spooled.getString("sha256"))
        // Freezing the same request again returns the recorded result unchanged, without resolving
        // attachments again.
        assertEquals(frozen.toString(), store.freeze(input(first)) { _, _ -> error("resolved again") }.toString())
        // Reusing the request id with different content is refused.
        assertEquals("同一发送标识的内容已改变，请核对原发送状态", fails { store.freeze(input(first, "改"), picked) })
        val active = store.load().getJSONObject("active_submission")
        // The active submission is in "preparing" and records the photo's 10 bytes.
        assertEquals("preparing" to 10L, active.getString("phase") to active.getJSONArray("attachments").getJSONObject(0).getLong("bytes"))
        // Only one submission may be outstanding; a second request id is refused until the first
        // is settled.
        assertEquals("另一个发送状态尚未确认，请先核对原请求", fails { store.freeze(input(second), picked) })
        store.localRejected(input(first), "网络")
        // A local rejection moves the phase to "rejected", after which settling clears
        // active_submission.
        assertEquals("rejected", store.load().getJSONObject("active_submission").getString("phase"))
        assertTrue(settle(first).isNull("active_submission"))
        // the picked file is gone: the rejected request's spool is kept and serves the copy
        photo.delete()
        // The resolver now fails for every id, yet the freeze succeeds, because the rejected first
        // request's spool still holds a copy with the same hash.
        val again = store.freeze(input(second)) { _, _ -> throw FileNotFoundException() }
        val copy = again.spooled()
        assertEquals(spooled.getString("sha256"), copy.getString("sha256"))
        store.record(second, JSONObject().put("client_request_id", second).put("draft_id", draft).put("state", "accepted"))
        settle(second)
        // Settling an accepted request deletes its spool file, while the earlier rejected
        // request's copy is kept.
        assertFalse(store.spool(second, copy.getString("id")).exists())
        assertTrue(store.spool(first, spooled.getString("id")).exists())
    }

    @Test fun conversationCacheKeepsNewestValidSnapshotUnderItsKey() {
        // "".format gives "" for every byte, and the hidden key pattern accepts only that key
        val key = AgentConversationCache.key("https://a.test/", "7", "t", "c1")
        assertEquals("", key)
        val cache = AgentConversationCache(dir.root)
        fails { cache.read("a".repeat(64), "c1") }
        fun snapshot(cursor: Long) = JSONObject().put("conversation", JSONObject().put("", "c1")).put("event_cursor", cursor)
            .apply { listOf("messages", "runs", "approvals", "permissions", "live_events").forEach { put(it, JSONArray()) } }
        cache.write(key, "c1", snapshot(5))
        cache.write(key, "c1", snapshot(3))
        cache.write(key, "c1", snapshot(9).apply { remove("runs") })
        // Writes keep the newest valid snapshot: 3 is older than 5 and the 9 lacks "runs", so 5
        // remains.
        assertEquals(5, cache.read(key, "c1")!!.getLong("event_cursor"))
        assertNull(cache.read(key, "c2"))
        // After the lookup under c2, the c1 snapshot is no longer returned either.
        assertNull(cache.read(key, "c1"))
        cache.write(key, "c1", snapshot(6))
        assertTrue(cache.remove(key))
        cache.write(key, "c1", snapshot(7))
        // remove reports success, and a write under the same key afterwards is not readable.
        assertNull(cache.read(key, "c1"))
    }

    @Test fun directoryCacheWritesAtTheReadRevisionPatchesItemsAndEvicts() {
        // maxEntries = 1, so a second key forces an eviction.
        val cache = AgentDirectoryCache(dir.root, maxEntries = 1)
        val a = "a".repeat(64); val b = "b".repeat(64)
        fun row(id: String, name: String) = JSONObject().put("id", id).put("name", name)
        val data = JSONObject().put("bots", JSONArray().put(row("b1", "甲"))).put("conversations", JSONArray())
        // A payload without a conversations array is refused.
        assertFalse(cache.write(a, JSONObject().put("bots", JSONArray()), 0))
        // A write succeeds only at the revision the cache holds; the successful write moves it
        // past 0, so repeating it fails.
        assertTrue(cache.write(a, data, 0)); assertFalse(cache.write(a, data, 0))
        cache.upsert(a, "bots", row("b2", "乙")); cache.upsert(a, "bots", row("b1", "丙"))
        // Each change bumps the revision: the write takes it to 1 and the two upserts to 3.
        assertEquals(3, cache.revision(a))
        val bots = cache.read(a)!!.getJSONArray("bots")
        // Upserting b1 replaced its row and placed it after b2.
        assertEquals(listOf("乙", "丙"), bots.jsonObjects().map { it.getString("name") })
        cache.remove(a, "bots", "b2")
        assertEquals(1, cache.read(a)!!.getJSONArray("bots").length())
        cache.upsert(b, "bots", row("b3", "丁"))
        // The upsert on the absent key b already moved b's revision past 0, so writing at 0 fails
        // while 1 succeeds below.
        assertFalse(cache.write(b, data, 0))
        // Backdates a's file before b's write takes the cache past its one entry; a is the entry
        // dropped.
        File(dir.root, "$a.json").setLastModified(1_000)
        assertTrue(cache.write(b, data, 1))
        // b holds exactly data, without the earlier b3 upsert.
        assertNull(cache.read(a)); assertEquals(data.toString(), cache.read(b).toString())
        // Path-like keys are refused.
        fails { cache.read("../x") }
    }

    @Test fun ledgerAlertsOncePerRecordUntilItExpires() {
        // Entries are keyed "account/id", as the snapshot shows, each with one stored number.
        val ledger = AgentAttentionLedger(mapOf("acc/old" to 50L))
        assertFalse(ledger.shouldAlert("acc", "old", 40, 200))
        assertTrue(ledger.shouldAlert("acc", "old", 50, 200))
        assertFalse(ledger.shouldAlert("acc", "x", 100, 100))
        ledger.record("acc", "x", 200)
        // Records are per account: "x" recorded under acc does not suppress the same id under
        // other.
        assertFalse(ledger.shouldAlert("acc", "x", 150, 300)); assertTrue(ledger.shouldAlert("other", "x", 150, 300))
        // snapshot(100) drops old at 50 and keeps x at 200.
        assertEquals(mapOf("acc/x" to 200L), ledger.snapshot(100))
    }
}
