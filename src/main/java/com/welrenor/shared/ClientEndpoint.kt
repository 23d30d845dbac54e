/*
 * Checks addresses against the https origin and path prefix of the base URL. verificationCode
 * takes exactly one user_code from an activation link and normalizes it. acceptsOAuthRedirect
 * allows only callback paths under the agent connections API. Both return null or false on parse
 * errors instead of throwing.
 */
package com.welrenor.shared

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

class ClientEndpoint(baseUrl: String) {
    private val base = URI(baseUrl.trimEnd('/'))
    private val prefix = base.path.trimEnd('/')
    private fun matchesOrigin(uri: URI): Boolean =
        uri.scheme == "https" &&
            uri.host?.equals(base.host, ignoreCase = true) == true &&
            (if (uri.port == -1) 443 else uri.port) == (if (base.port == -1) 443 else base.port) &&
            uri.userInfo == null &&
            uri.fragment == null
    fun verificationCode(address: String): String? {
        return runCatching {
            val uri = URI(address)
            if (!matchesOrigin(uri) || uri.rawPath != "$prefix/activate") return null
            val values = (uri.rawQuery ?: "").split('&')
                .map { it.split('=', limit = 2) }
                .filter { it.first() == "user_code" }
            if (values.size != 1 || values.first().size != 2) return null
            // For example, "bcdf-ghjk-lmnp" becomes "BCDFGHJKLMNP"; anything other than 12 of the
            // listed consonants yields null.
            URLDecoder.decode(values.first()[1], "UTF-8")
                .uppercase(Locale.ROOT)
                .replace("-", "")
                .replace(" ", "")
                .takeIf { it.matches("""[BCDFGHJKLMNPQRSTVWXZ]{12}""".toRegex()) }
        }.getOrNull()
    }
    fun acceptsOAuthRedirect(address: String): Boolean {
        return runCatching {
            val uri = URI(address)
            matchesOrigin(uri) &&
                uri.query == null &&
                uri.rawPath == uri.path &&
                uri.path.startsWith("$prefix/api/v1/agent/connections/") &&
                uri.path.endsWith("/callback") &&
                uri.path.split('/').none { it == "." || it == ".." }
        }.getOrDefault(false)
    }
}
