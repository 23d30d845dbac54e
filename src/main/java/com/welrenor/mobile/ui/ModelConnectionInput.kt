/*
 * Validates the fields of a model API connection form and maps capability keys to display labels.
 * errors checks each field independently and collects one message per failing field in check
 * order: url, key, model, vision.
 */
package com.welrenor.mobile.ui

import java.net.URI

object ModelConnectionInput {

    fun capabilityName(value: String): String = when (value) {
        "chat" -> ""
        "tools" -> ""
        "vision" -> ""
        "stream" -> ""
        else -> ""
    }

    /** Returns validation messages keyed by field; an empty map means the input is valid. */
    fun errors(base: String, key: String, model: String, vision: String, configured: Boolean): Map<String, String> {
        val out = linkedMapOf<String, String>()
        // A string that URI rejects becomes null and fails the url check.
        val uri = runCatching { URI(base.trim()) }.getOrNull()
        // Requires https with a host and no user info, query or fragment.
        if (uri == null || uri.scheme != "https" || uri.host.isNullOrBlank() || uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) {
            out["url"] = "请填写公网 HTTPS API 地址，例如 https://api.example.com/v1"
        }
        // A blank key is allowed when one is already configured; otherwise a key needs 8 to 8192
        // characters and no control characters.
        if (key.isBlank() && !configured) out["key"] = ""
        else if (key.isNotBlank() && (key.length !in 8..8_192 || key.any(Char::isISOControl))) out["key"] = "请检查 API Key，勿包含换行或多余内容"
        // The model name is required, 1 to 160 characters after trimming; control characters are
        // checked on the untrimmed text.
        if (model.trim().isEmpty() || model.trim().length > 160 || model.any(Char::isISOControl)) out["model"] = ""
        // The vision model may be empty but obeys the same length and control-character limits.
        if (vision.trim().length > 160 || vision.any(Char::isISOControl)) out["vision"] = ""
        return out
    }
}
