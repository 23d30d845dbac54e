package com.welrenor.shared

import org.json.JSONObject

/**
 * Resolve a questionnaire choice: `dataJson` is JSON with an optional
 * `questions` list of question keys. Absent, malformed or entirely-unknown ->
 * all questions. Duplicates are dropped, order is kept.
 */
object SelfReportPrompt {
    fun questions(dataJson: String?): List<Question> {
        // A null input, a parse failure, or a missing or non-array field all fall back to every
        // question.
        val keys = try {
            dataJson?.let { JSONObject(it).optJSONArray("questions") }
        } catch (e: Exception) {
            null
        } ?: return Question.entries.toList()
        val picked = buildList {
            for (i in 0 until keys.length()) {
                // Unknown keys and non-key entries are skipped instead of failing the whole list.
                val q = Question.of(keys.optString(i, "")) ?: continue
                if (q !in this) add(q)
            }
        }
        return picked.ifEmpty { Question.entries.toList() }
    }
}
