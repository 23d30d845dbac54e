package com.welrenor.shared

/** A user's answered questionnaire. */
data class SelfReportAnswer(
    val answeredAtMs: Long,
    val promptedAtMs: Long?,
    val promptOpId: String?,
    /** question -> value on the question's own scale. */
    val answers: Map<Question, Int>,
)
