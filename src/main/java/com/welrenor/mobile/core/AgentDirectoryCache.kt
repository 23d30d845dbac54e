/*
 * Caches JSON snapshots with "bots" and "conversations" arrays, one file per 64-hex-character key,
 * behind one process-wide lock. Each key has an in-memory revision counter. write succeeds only
 * when the caller passes the current revision, while upsert and remove bump the counter and patch
 * the stored file in place, so a write prepared before them is rejected. Reads refresh a file's
 * modification time, which store uses to evict the least recently used files. Files that are
 * oversized, unparsable or invalid are deleted on read.
 */
package com.welrenor.mobile.core

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AgentDirectoryCache(
    private val directory: File,
    private val maxEntries: Int = 4,
    private val maxBytes: Long = 16L * 1024 * 1024,
    private val maxEntryBytes: Long = 8L * 1024 * 1024
) {
    companion object {
        private val lock = Any()
        /**
         * Keyed by absolute directory plus key, so caches over different directories keep separate
         * counters; counts live only in memory and start again at 0.
         */
        private val revisions = LinkedHashMap<String, Long>()

        /**
         * Empty arrays pass; any element that is not an object or lacks a non-blank id fails the
         * whole snapshot.
         */
        fun valid(data: JSONObject): Boolean {
            return listOf("bots", "conversations").all { name ->
                val array = data.optJSONArray(name) ?: return@all false
                (0 until array.length()).all { index ->
                    val item = array.optJSONObject(index)
                    item != null && item.optString("id").isNotBlank()
                }
            }
        }
    }

    private fun revisionKey(key: String): String = directory.absolutePath + "/" + key

    fun revision(key: String): Long = synchronized(lock) { revisions[revisionKey(key)] ?: 0L }

    fun read(key: String): JSONObject? = synchronized(lock) {
        entry(key).let { file ->
            readFile(file)?.also { file.setLastModified(System.currentTimeMillis()) }
        }
    }

    fun write(key: String, data: JSONObject, expectedRevision: Long): Boolean {
        synchronized(lock) {
            // A stale caller, such as expectedRevision 2 when the counter is 3, gets false and the
            // file is untouched. The counter advances before store, so it still moves even if the
            // store fails.
            if (revision(key) != expectedRevision || !valid(data)) return false
            revisions[revisionKey(key)] = expectedRevision + 1L
            return store(key, data)
        }
    }

    @Throws(JSONException::class)
    fun upsert(key: String, collection: String, item: JSONObject) {
        synchronized(lock) {
            require(collection == "bots" || collection == "conversations")
            // An item without an id is ignored entirely, with no revision bump.
            val id = item.optString("id").ifBlank { return }
            // Bumped even when no cached file exists, so writes based on the older revision are
            // still rejected.
            revisions[revisionKey(key)] = revision(key) + 1L
            val data = readFile(entry(key)) ?: return
            val current = data.getJSONArray(collection)
            val seen = (0 until current.length()).any { index ->
                current.getJSONObject(index).optString("id") == id
            }
            // New ids are prepended and known ids are replaced in place: [a,b] upserting c gives
            // [c,a,b], and upserting b gives [a,b'].
            val next = JSONArray()
            if (!seen) next.put(item)
            for (index in 0 until current.length()) {
                val row = current.getJSONObject(index)
                next.put(if (row.optString("id") == id) item else row)
            }
            data.put(collection, next)
            store(key, data)
        }
    }

    @Throws(JSONException::class)
    fun remove(key: String, collection: String, id: String) {
        synchronized(lock) {
            require(collection == "bots" || collection == "conversations")
            // Every row with the id is dropped. An unknown id still bumps the revision and
            // rewrites the file.
            revisions[revisionKey(key)] = revision(key) + 1L
            val data = readFile(entry(key)) ?: return
            val current = data.getJSONArray(collection)
            val next = JSONArray()
            for (index in 0 until current.length()) {
                val item = current.getJSONObject(index)
                if (item.optString("id") != id) next.put(item)
            }
            data.put(collection, next)
            store(key, data)
        }
    }

    private fun entry(key: String): File {
        // Throws IllegalArgumentException for anything but 64 lowercase hex characters, so a key
        // cannot point outside the directory.
        require(key.matches(Regex("[a-f0-9]{64}")))
        return File(directory, "$key.json")
    }

    /**
     * A missing file returns null without side effects; every other failure deletes the file.
     */
    private fun readFile(file: File): JSONObject? = try {
        if (!file.isFile) null
        else if (file.length() > maxEntryBytes) { file.delete(); null }
        else JSONObject(file.readText()).takeIf(::valid) ?: run { file.delete(); null }
    } catch (_: Exception) { file.delete(); null }

    /**
     * Returns whether the snapshot was stored. When it was not, the older file is deleted so that
     * it is not served in its place.
     */
    private fun store(key: String, data: JSONObject): Boolean {
        var temporary: File? = null
        var stored = false
        try {
            val bytes = data.toString().toByteArray()
            // Checks the encoded byte length against both the per-entry and the total budget.
            if (bytes.size > maxEntryBytes || bytes.size > maxBytes) return false
            if (!directory.isDirectory && !directory.mkdirs()) return false
            // A unique temporary name in the same directory lets concurrent stores avoid clashing,
            // and it never matches the eviction pattern.
            temporary = File(directory, "$key.${UUID.randomUUID()}.tmp")
            temporary.writeBytes(bytes)
            Files.move(
                temporary.toPath(),
                entry(key).toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            // Cleared so the catch blocks do not delete the file that was just moved into place.
            temporary = null
            stored = true
            // Keep the most recently used entries within the count and size limits.
            var retainedBytes = 0L
            // Sorted newest first with a running total: with maxEntries 4, the fifth-newest file
            // and any file that pushes the sum over maxBytes are deleted.
            directory.listFiles { file -> file.name.matches(Regex("[a-f0-9]{64}\\.json")) }
                ?.sortedByDescending(File::lastModified)
                ?.forEachIndexed { index, file ->
                    retainedBytes += file.length()
                    if (index >= maxEntries || retainedBytes > maxBytes) file.delete()
                }
        } catch (_: Exception) {
            temporary?.delete()
        } catch (error: Throwable) {
            temporary?.delete()
            throw error
        } finally {
            // Also runs on the early size and directory returns.
            if (!stored) entry(key).delete()
        }
        return stored
    }
}
