/*
 * Each entry pairs a stored key and a displayed title with an inclusive min..max answer scale. In
 * every entry the label count equals max - min + 1, so there is one label for each scale value.
 */
package com.welrenor.shared

/** Questionnaire questions with their answer scales and labels. */
enum class Question(
    val key: String,
    val title: String,
    val min: Int,
    val max: Int,
    val labels: List<String>,
) {
    ENERGY(
        "energy", "精力", 1, 5,
        listOf("很累", "有点累", "一般", "不错", "精力充沛"),
    ),
    FOCUS(
        "focus", "刚才 15 分钟有多专注", 1, 3,
        listOf("不专注", "一般", "很专注"),
    ),
    MOOD(
        "mood_valence", "心情", 1, 5,
        listOf("很差", "不太好", "一般", "不错", "很好"),
    ),
    STRESS(
        "stress", "压力感", 1, 5,
        listOf("很轻松", "比较轻松", "一般", "有压力", "压力很大"),
    ),
    LOAD(
        "load", "现在的任务负荷", 1, 5,
        listOf("很轻松", "比较轻松", "适中", "有些繁重", "明显超载"),
    ),
    INTERRUPTION(
        "interruption_cost", "现在被一条短消息打断", 1, 3,
        listOf("可以", "最好别", "不要"),
    );

    companion object {
        /**
         * Matches on the key string, not the enum name, and returns null when nothing matches:
         * "mood_valence" gives MOOD, but "mood" gives null.
         */
        fun of(key: String): Question? = entries.firstOrNull { it.key == key }
    }
}
