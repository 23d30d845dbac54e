/*
 * Defines the calendar modes a user can pick, each with a settings key, a label, a route of steps
 * and an optional explanation; from maps a stored key back to a mode.
 */
package com.welrenor.mobile.calendar

enum class CalendarMode(
    val key: String,
    val label: String,
    val route: List<String>,
    val explanation: String
) {
    GOOGLE("google", "仅 Google", listOf("助手", "Google 日历"), ""),
    LOCAL("local", "仅本机", listOf("助手", "主手机", "系统日历"), "离线修改先暂存，主手机联网后自动写入。"),
    BOTH("both", "双日历", listOf("助手", "Google 日历", "主手机"), "助手只写 Google 日历，手机自动同步。");

    companion object {
        /** 未知设置按 Google 处理。 */
        fun from(key: String?): CalendarMode = entries.firstOrNull { it.key == key } ?: GOOGLE
    }
}
