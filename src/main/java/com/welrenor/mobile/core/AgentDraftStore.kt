/*
 * Keeps one owner's chat draft and at most one active outgoing submission as JSON files in a
 * directory named by a hash of the owner. save and clear rewrite draft.json under draft_id and
 * revision checks, and both return the merged view built by load. freeze validates a submission,
 * copies its attachments into a per-request spool with size limits and SHA-256 hashes, writes
 * frozen.json, then marks the request active. record stores the receipt for that request, and
 * clear drops the active marker once the receipt reaches a terminal state. Every public state
 * change runs under one shared lock, and every file write goes through a temporary file and an
 * atomic move.
 */
package com.welrenor.mobile.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class AgentDraftStore(root: File, owner: String) {
  /**
   * The folder name is the lowercase hex SHA-256 of the owner's bytes, so the raw owner string
   * never becomes part of a path.
   */
  private val directory = File(root.canonicalFile, hash(owner.toByteArray()))

  /**
   * With no stored draft, a default is returned with a new random draft_id and revision 0, and
   * "fresh" is true. This default is not written to disk.
   */
  fun load(): JSONObject = synchronized(lock) {
    val stored = read(File(directory, "draft.json"))
    val draft = stored ?: JSONObject()
      .put("draft_id", UUID.randomUUID().toString())
      .put("text", "")
      .put("target_bot_ids", JSONArray())
      .put("revision", 0)
      .put("last_conversation_id", JSONObject.NULL)
    draft.put("fresh", stored == null)
    val active = read(File(directory, "active.json"))?.optString("client_request_id")
    // active_submission is the frozen input with each attachment's name, mime and bytes taken from
    // the spooled body at the same index. The index pairing holds because freeze builds the body
    // attachments in input order.
    draft.put("active_submission", active?.let { requestId -> frozen(requestId)?.let {
      val receipt = receipt(requestId)
      val input = JSONObject(it.getJSONObject("input").toString())
      val attachments = input.getJSONArray("attachments")
      val canonical = it.getJSONObject("body").getJSONArray("attachments")
      for (index in 0 until attachments.length()) {
        val copy = canonical.getJSONObject(index)
        attachments.getJSONObject(index).put("name", copy.getString("name"))
          .put("mime", copy.getString("mime")).put("bytes", copy.getLong("bytes"))
      }
      // Before any receipt exists, phase reads as "preparing" and receipt is JSON null.
      input.put("phase", receipt?.optString("state") ?: "preparing")
        .put("receipt", receipt ?: JSONObject.NULL)
    } } ?: JSONObject.NULL)
  }

  /**
   * Last writer wins only on the same or a newer revision. If the stored draft has the same
   * draft_id and revision 5, an incoming revision 4 is dropped and the stored draft is returned
   * unchanged.
   */
  fun save(value: JSONObject): JSONObject = synchronized(lock) {
    val current = read(File(directory, "draft.json"))
    val id = id(value.getString("draft_id")); val revision = value.getLong("revision")
    // The upper bound is the largest integer a double can hold exactly.
    require(revision in 0..9007199254740991L)
    if (current != null && current.optString("draft_id") == id && current.getLong("revision") > revision) return load()
    val text = value.getString("text"); require(text.length <= 32000)
    val rawTargets = value.optJSONArray("target_bot_ids") ?: JSONArray(); require(rawTargets.length() <= 6)
    val targets = (0 until rawTargets.length()).map { id(rawTargets.getString(it)) }; require(targets.distinct().size == targets.size)
    val rawConversation = value.optString("last_conversation_id")
    // A missing value reads as an empty string, and the literal text "null" is also treated as no
    // conversation.
    val conversation = if (rawConversation.isNotBlank() && rawConversation != "null") id(rawConversation) else null
    write(File(directory, "draft.json"), JSONObject().put("draft_id", id).put("text", text).put("revision", revision)
      .put("target_bot_ids", JSONArray(targets)).put("last_conversation_id", conversation ?: JSONObject.NULL))
    load()
  }

  /**
   * Clearing the text only happens on an exact match. For example, stored revision 3 and request
   * revision 3 leave the text empty and the revision at 4. The request-marker step below runs
   * whether or not this match succeeds.
   */
  fun clear(value: JSONObject): JSONObject = synchronized(lock) {
    val current = read(File(directory, "draft.json"))
    if (!value.optBoolean("pending_only", false) && current != null && current.getString("draft_id") == value.optString("draft_id") &&
      current.getLong("revision") == value.optLong("revision", -1)) write(File(directory, "draft.json"),
      current.put("text", "").put("revision", current.getLong("revision") + 1))
    val requestId = value.optString("client_request_id").takeIf(String::isNotBlank)
    // This stays null when there is no request id or no receipt, so the active marker is kept.
    val terminal = requestId?.let { receipt(it)?.optString("state") }
    if (requestId != null && terminal in listOf("accepted", "rejected")) {
      val active = read(File(directory, "active.json"))
      if (active?.optString("client_request_id") == requestId) {
        File(directory, "active.json").delete()
        // Spooled files are kept after a rejection and deleted only after acceptance.
        if (terminal == "accepted") discardAcceptedSpool(requestId)
      }
    }
    load()
  }

  /**
   * Deletes only regular files named by a canonical UUID that sit directly in files and whose
   * canonical path equals their absolute path. IO and security errors are swallowed so that clear
   * still returns load().
   */
  private fun discardAcceptedSpool(requestId: String) {
    try {
      val root = directory.absoluteFile; val request = request(requestId).absoluteFile; val files = File(request, "files")
      if (!files.isDirectory || root.canonicalFile != root || request.canonicalFile != request ||
          files.canonicalFile != files || !files.toPath().startsWith(root.toPath())) return
      files.listFiles().orEmpty().forEach { file ->
        if (runCatching { id(file.name) }.isSuccess && file.isFile &&
            file.canonicalFile == file.absoluteFile && file.absoluteFile.parentFile == files) file.delete()
      }
      files.delete() // leaves the folder in place if anything unexpected remains
    } catch (_: IOException) {
    } catch (_: SecurityException) {}
  }
  /**
   * The JVM monitor is reentrant, so these readers can be called from the other locked methods.
   */
  fun frozen(requestId: String): JSONObject? = synchronized(lock) {
    read(File(request(requestId), "frozen.json"))
  }
  fun receipt(requestId: String): JSONObject? = synchronized(lock) {
    read(File(request(requestId), "receipt.json"))
  }
  /**
   * When a frozen record exists, the receipt's draft_id must match it, and the state must be one
   * of the five listed values. Any earlier receipt is overwritten.
   */
  fun record(requestId: String, value: JSONObject): JSONObject = synchronized(lock) {
    require(value.getString("client_request_id") == id(requestId))
    val frozen = frozen(requestId)
    if (frozen != null) require(value.optString("draft_id") == frozen.getJSONObject("body").getString("draft_id"))
    require(value.getString("state") in listOf("preparing", "awaiting_attachments", "accepted", "rejected", "unknown"))
    write(File(request(requestId), "receipt.json"), value)
    value
  }

  /**
   * Only builds the path; freeze creates the parent directory before writing.
   */
  fun spool(requestId: String, uploadId: String): File = File(request(requestId), "files/${id(uploadId)}")

  /**
   * With persist set, the rejection is stored as the receipt with local_not_sent. Otherwise it is
   * only returned, with request_conflict.
   */
  fun localRejected(input: JSONObject, message: String, persist: Boolean = true): JSONObject = JSONObject()
    .put("client_request_id", id(input.getString("client_request_id"))).put("draft_id", id(input.getString("draft_id")))
    .put("state", "rejected").put("accepted", false)
    .put("error_code", if (persist) "local_not_sent" else "request_conflict").put("message", message.take(200))
    .let { if (persist) record(id(input.getString("client_request_id")), it) else it }

  /**
   * Repeat calls are idempotent. The same id with identical normalized content returns the stored
   * frozen record, while changed content fails. The signature also covers revision.
   */
  fun freeze(input: JSONObject, resolve: (String, Boolean) -> Picked): JSONObject = synchronized(lock) {
    val id = id(input.getString("client_request_id")); val normalized = normalize(input)
    val signature = hash(normalized.toString().toByteArray())
    frozen(id)?.let {
      require(it.getString("signature") == signature) { "同一发送标识的内容已改变，请核对原发送状态" }
      return it
    }
    // An active request that has no receipt yet has a null state, so it also blocks a new freeze.
    read(File(directory, "active.json"))?.optString("client_request_id")?.let { active ->
      require(receipt(active)?.optString("state") in listOf("accepted", "rejected")) { "另一个发送状态尚未确认，请先核对原请求" }
    }
    val files = normalized.getJSONArray("attachments"); val frozenFiles = JSONArray(); var total = 0L
    // Copies made by a freeze that fails are deleted, since no frozen record names them.
    val copies = mutableListOf<File>()
    try {
      for (i in 0 until files.length()) {
        val item = files.getJSONObject(i)
        // Cancellation and non-Exception throwables propagate. Other failures fall back to a
        // verified copy from an earlier request's spool, or rethrow the original error.
        val existing = runCatching { resolve(item.getString("local_id"), item.getBoolean("original")) }.getOrElse { failure ->
          if (failure is CancellationException || failure !is Exception) throw failure
          recovered(item.getString("local_id"), item.getBoolean("original")) ?: throw failure
        }
        val uploadId = UUID.randomUUID().toString(); val destination = spool(id, uploadId); copies += destination
        destination.parentFile!!.mkdirs()
        require(existing.file.isFile && existing.file.length() in 1..15_000_000) { "单个附件不得超过 15 MB" }
        existing.file.inputStream().use { input -> destination.outputStream().use { output ->
          val buffer = ByteArray(65_536); var copied = 0L
          while (true) {
            val read = input.read(buffer); if (read < 0) break
            // The limit is checked again while copying because the length was read before the stream
            // was opened.
            copied += read; require(copied <= 15_000_000L)
            output.write(buffer, 0, read)
          }
          // The copy is synced to disk before it is measured and hashed.
          output.fdSync()
        } }
        // The total is checked after each copy. With three 10 MB files, the third brings the total
        // to 30,000,000 and fails.
        total += destination.length(); require(total <= 25_000_000) { "附件总大小不得超过 25 MB" }
        frozenFiles.put(JSONObject().put("id", uploadId).put("name", existing.name.take(180))
          .put("mime", existing.mime).put("bytes", destination.length()).put("sha256", fileHash(destination)))
      }
    } catch (failure: Throwable) {
      copies.forEach { it.delete() }; throw failure
    }
    // The body that is sent drops revision and replaces local attachment references with the
    // spooled upload ids and metadata.
    val body = JSONObject(normalized.toString()).also { it.remove("revision"); it.put("attachments", frozenFiles) }
    val frozen = JSONObject().put("signature", signature).put("input", normalized).put("body", body)
    // frozen.json is written before active.json, so the active marker never names a request that
    // has no frozen record.
    write(File(request(id), "frozen.json"), frozen)
    write(File(directory, "active.json"), JSONObject().put("client_request_id", id))
    frozen
  }

  /**
   * Scans every request directory in listFiles order and returns the first matching spooled copy
   * whose length and SHA-256 still match the frozen record.
   */
  private fun recovered(local: String, original: Boolean): Picked? {
    File(directory, "requests").listFiles().orEmpty().forEach { request ->
      val frozen = read(File(request, "frozen.json")) ?: return@forEach
      val inputs = frozen.getJSONObject("input").getJSONArray("attachments")
      for (index in 0 until inputs.length()) {
        val input = inputs.getJSONObject(index)
        if (input.getString("local_id") != local || input.getBoolean("original") != original) continue
        val body = frozen.getJSONObject("body").getJSONArray("attachments").getJSONObject(index)
        val file = File(request, "files/${id(body.getString("id"))}")
        if (file.isFile && file.length() == body.getLong("bytes") && fileHash(file) == body.getString("sha256"))
          return Picked(body.getString("id"), body.getString("name"), body.getString("mime"), file)
      }
    }
    return null
  }

  data class Picked(val id: String, val name: String, val mime: String, val file: File)

  /**
   * Produces the canonical form whose string is hashed into the signature. Ids must be canonical
   * UUIDs, and revision defaults to 0. bot_id and bot_ids are mutually exclusive, with 1 to 6
   * unique bot_ids. The message needs content or at least one attachment, with at most 5 unique
   * local ids, and "original" defaults to true.
   */
  private fun normalize(input: JSONObject): JSONObject {
    val output = JSONObject().put("draft_id", id(input.getString("draft_id")))
      .put("client_request_id", id(input.getString("client_request_id")))
    require(input.optLong("revision", 0) >= 0); output.put("revision", input.optLong("revision", 0))
    listOf("conversation_id", "bot_id").filter { input.has(it) && !input.isNull(it) }.forEach { output.put(it, id(input.getString(it))) }
    val inputBots = input.optJSONArray("bot_ids")
    if (inputBots != null) {
      require(inputBots.length() in 1..6)
      val ids = (0 until inputBots.length()).map { id(inputBots.getString(it)) }
      require(ids.distinct().size == ids.size)
      output.put("bot_ids", JSONArray(ids))
    }
    require(!(output.has("bot_id") && output.has("bot_ids")))
    val content = input.optString("content"); require(content.length <= 32_000)
    output.put("content", content)
    val rawAttachments = input.optJSONArray("attachments") ?: JSONArray(); require(rawAttachments.length() <= 5)
    require(content.isNotBlank() || rawAttachments.length() > 0)
    val attachments = JSONArray(); val ids = linkedSetOf<String>()
    for (index in 0 until rawAttachments.length()) {
      val value = rawAttachments.getJSONObject(index); val local = id(value.getString("local_id"))
      require(local !in ids); ids.add(local)
      attachments.put(JSONObject().put("local_id", local).put("original", value.optBoolean("original", true)))
    }
    output.put("attachments", attachments)
    return output
  }

  /**
   * A missing file gives null, while an oversized or malformed file throws.
   */
  private fun read(file: File): JSONObject? = file.takeIf { it.isFile }?.let {
    require(it.length() <= 512 * 1024) { "本地草稿过大" }; JSONObject(it.readText())
  }
  private fun write(file: File, value: JSONObject) {
    val parent = file.parentFile!!; parent.mkdirs()
    // The temporary file sits in the same directory so the atomic move stays on one filesystem.
    val temporary = File(parent, "${file.name}.${UUID.randomUUID()}.tmp")
    try {
      temporary.outputStream().use { stream -> stream.write(value.toString().toByteArray()); stream.fdSync() }
      Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } finally { temporary.delete() }
  }
  /**
   * Streams that are not FileOutputStream are not synced.
   */
  private fun OutputStream.fdSync() { if (this is FileOutputStream) fd.sync() }
  private fun request(requestId: String) = File(directory, "requests/${id(requestId)}")

  companion object {
    // The lock lives in the companion object, so stores for different owners also serialize
    // against each other.
    private val lock = Any()
    // Only the lowercase canonical form passes. An uppercase UUID parses, but its lowercase
    // toString differs from the input, so it is rejected.
    fun id(value: String) = UUID.fromString(value).toString().also { require(it == value) { "标识无效" } }
    fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    fun fileHash(file: File): String {
      val digest = MessageDigest.getInstance("SHA-256")
      file.inputStream().use { input ->
        val buffer = ByteArray(65_536)
        while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
      }
      return digest.digest().joinToString("") { "%02x".format(it) }
    }
    // Only the listed known messages pass through; any other error text is replaced by the generic
    // message.
    fun localFailure(error: Exception): String = error.message?.takeIf {
      it in setOf("同一发送标识的内容已改变，请核对原发送状态", "另一个发送状态尚未确认，请先核对原请求",
        "单个附件不得超过 15 MB", "附件总大小不得超过 25 MB", "附件已失效，请重新选择", "不能发送空文件")
    } ?: "附件或消息未准备好，本次尚未发送；请检查内容后重试"
  }
}
