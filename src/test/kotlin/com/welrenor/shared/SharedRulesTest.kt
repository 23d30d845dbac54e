/*
 * Checks small shared helpers against fixed inputs: reading which self-report questions to ask
 * from JSON, accepting device-verification and OAuth-callback URLs only under one configured
 * origin and path, a delay that doubles up to a cap, and an interval timer. Each test feeds
 * literal values and compares exact outputs, so the expected lists also serve as worked examples
 * of each rule.
 */
package com.welrenor.shared

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class) // org.json comes from android-all
class SharedRulesTest {
    @Test fun selfReportPromptPicksKnownQuestionsInOrder() {
        val all = Question.entries.toList()
        // Only the first stress and focus survive, in that order; the later repeats (including the
        // upper-case one), the number and null add nothing.
        assertEquals(listOf(Question.STRESS, Question.FOCUS),
            SelfReportPrompt.questions("""{"questions":["stress","focus","stress","FOCUS",3,null]}"""))
        // Null, malformed JSON, a non-object, a non-array field, a list with no known name and an
        // empty object all fall back to every question.
        for (fallback in listOf(null, "{", "[]", """{"questions":"stress"}""", """{"questions":["bogus"]}""", "{}"))
            assertEquals(fallback, all, SelfReportPrompt.questions(fallback))
    }

    @Test fun clientEndpointAcceptsOnlyItsOriginAndPaths() {
        // The host is mixed case and the path ends in a slash; the checks below match the host
        // case-insensitively and resolve paths under /base/.
        val endpoint = ClientEndpoint("https://Api.example.com/base/")
        val code = "/base/activate?user_code=BCDFGHJKLMNP"
        // Lower case, hyphens and plus signs in the code come back as the twelve upper-case
        // letters.
        assertEquals("BCDFGHJKLMNP", endpoint.verificationCode("https://api.example.com/base/activate?user_code=bcdf-ghjk+lmnp"))
        assertEquals("BCDFGHJKLMNP", endpoint.verificationCode("https://api.example.com:443/base/activate?x=1&user_code=BCDFGHJKLMNP"))
        // Refused: a code whose last letter is changed to A, a repeated user_code, a valueless
        // parameter, a fragment, a path outside /base, plain http, user info, another port,
        // another host and an unparsable string.
        for (bad in listOf("${code.dropLast(1)}A", "${code}&user_code=BCDFGHJKLMNP", "/base/activate?user_code", "$code#x", "/activate?user_code=BCDFGHJKLMNP")
                .map { "https://api.example.com$it" } + listOf("http://api.example.com", "https://u@api.example.com", "https://api.example.com:8443", "https://evil.com")
                .map { "$it$code" } + "::")
            assertNull(bad, endpoint.verificationCode(bad))
        val connections = "https://api.example.com/base/api/v1/agent/connections/"
        // Only one plain segment followed by /callback is accepted; a query, a fragment, dot
        // segments, an encoded slash, a missing /callback and http are refused.
        assertTrue(endpoint.acceptsOAuthRedirect("${connections}google/callback"))
        for (bad in listOf("google/callback?code=1", "google/callback#x", "../x/callback", "a%2Fb/callback", "google").map { "$connections$it" } +
                "http://api.example.com/base/api/v1/agent/connections/g/callback")
            assertFalse(bad, endpoint.acceptsOAuthRedirect(bad))
    }

    @Test fun backoffDoublesToItsCapAndResets() {
        val backoff = Backoff(100, 500)
        // Each call doubles from 100: 100, 200, 400, then 800 is clamped to 500 and stays there.
        assertEquals(listOf(100L, 200L, 400L, 500L, 500L), List(5) { backoff.next() })
        // reset goes back to the first delay, while toMax jumps straight to the cap.
        backoff.reset(); assertEquals(100L, backoff.next())
        backoff.toMax(); assertEquals(500L, backoff.next())
    }

    @Test fun everyArmsOnFirstCallAndCountsFromTheLastFiring() {
        val every = Every(1000)
        // The call at 0 only arms the timer, so 1000 is the first due time. Counting then restarts
        // from 1000, so 1500 is early, 5000 fires, and 5999 is under 1000 after 5000.
        assertEquals(listOf(false, false, true, false, true, false), listOf(0L, 999L, 1000L, 1500L, 5000L, 5999L).map(every::due))
        // Counting restarts from 6500, so 7000 is early and 7500 fires.
        every.reset(6500)
        assertEquals(listOf(false, true), listOf(7000L, 7500L).map(every::due))
        assertTrue(Every(1000, immediate = true).due(0))
    }
}
