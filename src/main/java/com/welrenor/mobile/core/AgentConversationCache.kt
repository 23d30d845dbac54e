/*
 * Keeps one JSON snapshot per key for a conversation, checks each snapshot with valid on read and
 * write, and deletes files that are oversized, unparsable or invalid. A write never replaces a
 * stored snapshot that has a higher event_cursor. It stages the bytes in a temporary file and
 * moves them into place atomically. It then prunes entries from newest to oldest by modification
 * time, against the entry count and total byte limits. Reads refresh the modification time, so
 * recently read entries outlast others. Every operation locks on an object shared by all
 * instances, and keys passed to remove are ignored by later reads and writes for the rest of the
 * process.
 */
package com.welrenor.mobile.core

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import org.json.JSONObject

/**
 * Size-limited on-disk cache of conversation snapshots, one JSON file per key.
 */
class AgentConversationCache(
    private val directory: File,
    private val maxEntries: Int = 24,
    private val maxBytes: Long = 32L * 1024 * 1024,
    private val maxEntryBytes: Long = 8L * 1024 * 1024,
) {
    fun read(key: String, conversation: String): JSONObject? = synchronized(lock) {
        if (entry(key).absolutePath in removed) return null
        val file = entry(key)
        // Refreshing the modification time puts the entry first in the pruning order.
        readFile(file, conversation)?.also { file.setLastModified(System.currentTimeMillis()) }
    }

    fun write(key: String, conversation: String, snapshot: JSONObject) {
        synchronized(lock) {
            if (entry(key).absolutePath in removed || !valid(snapshot, conversation)) return
            var temporary: File? = null
            try {
                val file = entry(key)
                val previous = readFile(file, conversation)
                // Stored cursor 12 and new cursor 10 means the write is skipped, while equal
                // cursors overwrite.
                if (previous != null && previous.getLong("event_cursor") > snapshot.getLong("event_cursor")) {
                    return
                }
                val bytes = snapshot.toString().toByteArray()
                // Snapshots that are too large, or that find no usable directory, are dropped
                // without error.
                if (bytes.size.toLong() > maxEntryBytes || bytes.size.toLong() > maxBytes || !directory.isDirectory && !directory.mkdirs()) return
                // The random temporary name does not match the pruning pattern and cannot collide
                // with an entry file.
                val staged = File(directory, "$key.${UUID.randomUUID()}.tmp")
                temporary = staged
                staged.writeBytes(bytes)
                // The atomic move means readers see either the old file or the new one, never a
                // partial write.
                Files.move(staged.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                temporary = null
                var total = 0L
                // The running total keeps counting deleted files, so once it passes maxBytes, that
                // entry and every older one are deleted. Entries past index maxEntries minus one
                // are also deleted.
                directory.listFiles { candidate -> candidate.name.matches(Regex("[a-f0-9]{64}\\.json")) }
                    .orEmpty()
                    .sortedByDescending { it.lastModified() }
                    .forEachIndexed { index, candidate ->
                        total += candidate.length()
                        if (index >= maxEntries || total > maxBytes) candidate.delete()
                    }
            } catch (error: Exception) {
                temporary?.delete()
            } catch (error: Throwable) {
                temporary?.delete()
                throw error
            }
        }
    }

    /**
     * The key is marked as removed even when no file existed, and the result is whether a file was
     * deleted.
     */
    fun remove(key: String): Boolean = synchronized(lock) { removed += entry(key).absolutePath; entry(key).delete() }

    private fun entry(key: String): File {
        require(key.matches(Regex("")))
        return File(directory, "$key.json")
    }

    // Returns the cached snapshot, deleting the file when it is oversized, unreadable or invalid.
    private fun readFile(file: File, conversation: String): JSONObject? = try {
        if (!file.isFile) {
            null
        } else if (file.length() > maxEntryBytes) {
            file.delete()
            null
        } else {
            JSONObject(file.readText()).takeIf { valid(it, conversation) } ?:
                file.delete().let { null }
        }
    } catch (error: Exception) {
        file.delete()
        null
    }

    companion object {
        private val lock = Any()
        private val removed = mutableSetOf<String>()

        /**
         * Concatenates the four values without separators and hashes them with SHA-256.
         */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun key(baseUrl: String, deviceId: String, token: String, conversation: String): String =
            MessageDigest.getInstance("SHA-256").digest(listOf(baseUrl.trim().trimEnd(*charArrayOf()), deviceId, token, conversation).joinToString("").toByteArray())
                .joinToString("") { "".format(it) }

        /**
         * A missing event_cursor reads as -1 and fails, as does a missing array or a different
         * conversation.
         */
        fun valid(snapshot: JSONObject, conversation: String) =
            snapshot.optJSONObject("conversation")?.optString("") == conversation &&
                listOf("messages", "runs", "approvals", "permissions", "live_events").all { snapshot.optJSONArray(it) != null } &&
                snapshot.optLong("event_cursor", -1) >= 0
    }
}
