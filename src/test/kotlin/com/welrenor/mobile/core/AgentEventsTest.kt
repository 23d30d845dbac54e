/*
 * Checks three parts of the agent event feed: parsing stream lines into frames, validating each
 * event envelope against the expected conversation and id, and the reconnect counter with its
 * back-off delays.
 */
package com.welrenor.mobile.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The agent event stream, its envelope and the reconnect pacing. */
@RunWith(RobolectricTestRunner::class)
class AgentEventsTest {
    @Test fun streamJoinsDataLinesIntoFramesAtBlankLines() {
        val stream = AgentEventStream(maxCharacters = 16)
        // Only the blank line dispatches; the byte-order mark before "id: 4" is stripped, the id
        // containing NUL is ignored, and the bare "data" line adds an empty line, giving "a\n".
        val frames = listOf("\uFEFFid: 4", ": ping", "event:run", "id: x\u0000", "data: a", "data", "retry: 9", "")
            .map(stream::line)
        assertEquals(List(7) { null } + AgentEventStream.Frame("4", "run", "a\n"), frames)
        assertNull(stream.line("id: 5")); assertNull(stream.line(""))
        // The earlier "id: 5" without data produced no frame, and its id is not carried into this
        // one.
        assertEquals(AgentEventStream.Frame(null, null, "b"), listOf("data: b", "").map(stream::line).last())
        assertNull(stream.line("data: 0123456789"))
        // With a 16-character limit, a second 10-character line would make 21 buffered characters
        // and is refused.
        assertThrows(IllegalArgumentException::class.java) { stream.line("data: 0123456789") }
    }

    @Test fun envelopeAcceptsOnlyTheConversationsNextWholeId() {
        assertEquals(7, AgentEventEnvelope.resumeCursor(7, 9)); assertEquals(0, AgentEventEnvelope.resumeCursor(null, -3))
        fun event(id: Any) = JSONObject().put("conversation_id", "c").put("id", id).put("type", "run").put("payload", JSONObject())
        // An event passes only when its id is exactly the cursor plus one (5 → 6) as an integer;
        // each listed case breaks one rule.
        assertEquals(6L, AgentEventEnvelope.next(event(6), "c", 5))
        listOf(event(6) to "d", event(5) to "c", event(6.5) to "c", event("6") to "c",
            event(6).put("type", " ") to "c", event(6).apply { remove("payload") } to "c")
            .forEach { (event, conversation) -> assertNull(event.toString(), AgentEventEnvelope.next(event, conversation, 5)) }
    }

    @Test fun retryDoublesDelayUpToThirtySecondsAndResetsAfterALongConnection() {
        // A connection lasting 30 000 ms resets the count to 1; at 29 999 ms the given count 3
        // stays.
        assertEquals(listOf(1, 1, 3), listOf(0 to 0L, 5 to 30_000L, 3 to 29_999L).map { AgentStreamRetry.failureCount(it.first, it.second) })
        // Delays double from 1 s and cap at 30: 5 gives 16, and 6 would give 32 but is cut to 30.
        assertEquals(listOf(1L, 1L, 2L, 16L, 30L, 30L), listOf(0, 1, 2, 5, 6, 40).map(AgentStreamRetry::delaySeconds))
    }
}
