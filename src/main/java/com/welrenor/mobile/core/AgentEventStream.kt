/*
 * Parses server-sent-event text one line at a time. It gathers id, event type and data lines until
 * a blank line, which emits a Frame and resets all fields.
 */
package com.welrenor.mobile.core

class AgentEventStream(private val maxCharacters: Int = 2 * 1024 * 1024) {
    data class Frame(val id: String?, val type: String?, val data: String)

    private var id: String? = null
    private var type: String? = null
    private val data = StringBuilder()
    private var first = true

    fun line(input: String): Frame? {
        // A byte-order mark is stripped only from the first line this instance ever sees.
        val text = if (first) input.removePrefix("\uFEFF") else input
        first = false
        require(text.length <= maxCharacters) { "Agent 事件过大，请刷新会话" }
        if (text.isEmpty()) {
            // A block without data lines, such as only "event: x", yields null.
            val frame = if (data.isEmpty()) null else Frame(id, type, data.toString().removeSuffix("\n"))
            data.clear()
            id = null
            type = null
            return frame
        }
        // A line starting with a colon is a comment and is skipped; unknown fields are also
        // ignored.
        if (text.startsWith(':')) return null
        val separator = text.indexOf(':')
        val field = if (separator < 0) text else text.substring(0, separator)
        val value = (if (separator < 0) "" else text.substring(separator + 1)).removePrefix(" ")
        when (field) {
            "id" -> if ('\u0000' !in value) id = value
            "event" -> type = value
            "data" -> {
                // Each appended line adds its newline, which counts toward the limit.
                require(data.length.toLong() + value.length + 1L <= maxCharacters) { "Agent 事件过大，请刷新会话" }
                data.append(value).append('\n')
            }
        }
        return null
    }
}
