/*
 * Holds the editable profile fields and converts them to and from JSON, turning null or missing
 * fields into empty strings. An avatar is kept only if validAvatar accepts it as a JPEG or PNG
 * base64 data URL within AVATAR_MAX_BYTES; otherwise it becomes null. summary writes the name and
 * avatar, and toJson adds the nickname and bio.
 */
package com.welrenor.mobile.ui

import org.json.JSONException
import org.json.JSONObject

data class AccountProfile(
    val displayName: String = "",
    val aiNickname: String = "",
    val bio: String = "",
    val avatar: String? = null
) {
    companion object {
        const val DISPLAY_NAME_LIMIT = 80
        const val BIO_LIMIT = 500
        const val AI_NICKNAME_LIMIT = 40
        const val AVATAR_MAX_BYTES = 256 * 1024
        /**
         * This is the longest base64 text for that byte limit: (262144 + 2) / 3 * 4 = 349528
         * characters.
         */
        private const val AVATAR_MAX_ENCODED_LENGTH = (AVATAR_MAX_BYTES + 2) / 3 * 4
        private val avatarCharacters = Regex("[A-Za-z0-9+/]+={0,2}")

        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): AccountProfile {
            fun value(field: String): String = if (json.isNull(field)) "" else json.getString(field)
            return AccountProfile(
                displayName = value("display_name"),
                aiNickname = value("ai_nickname"),
                bio = value("bio"),
                avatar = value("avatar_data_url").ifEmpty { null }?.takeIf(::validAvatar)
            )
        }

        fun validAvatar(value: String): Boolean {
            val separator = value.indexOf(',')
            if (separator < 0 || value.substring(0, separator) !in setOf("data:image/jpeg;base64","data:image/png;base64")) {
                return false
            }
            val encoded = value.substring(separator + 1)
            if (encoded.isEmpty() || encoded.length > AVATAR_MAX_ENCODED_LENGTH || encoded.length % 4 != 0) {
                return false
            }
            val padding = when {
                encoded.endsWith("==") -> 2
                encoded.endsWith("=") -> 1
                else -> 0
            }
            // For example, 8 characters ending in one = decode to 8 / 4 * 3 - 1 = 5 bytes.
            val decodedBytes = encoded.length / 4 * 3 - padding
            return decodedBytes <= AVATAR_MAX_BYTES && avatarCharacters.matches(encoded)
        }
    }

    fun toJson(): JSONObject = summary()
        .put("ai_nickname", aiNickname)
        .put("bio", bio)

    @Throws(JSONException::class)
    fun summary(): JSONObject = JSONObject()
        .put("display_name", displayName)
        .put("avatar_data_url", avatar ?: JSONObject.NULL)

}
