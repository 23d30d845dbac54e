/*
 * Lets a caller pull attachments from the camera, the system photo picker or the document picker,
 * copy each chosen content URI into a private cache folder, and get back JSON metadata with a
 * local id for each copy. pick starts the picker on the UI thread and then blocks on a future,
 * which result completes once the activity hands over its activity result; pick then passes the
 * URIs to store. file later looks up a copy by id, building a compressed image variant at most
 * once, and close fails any waiting pick and deletes the copies. Each stage rechecks the ticket
 * through current, so work tied to a stale ticket is refused.
 */
package com.welrenor.mobile.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class AgentAttachmentPicker(
    private val activity: Activity,
    private val current: (Long) -> Boolean,
) {
    /**
     * One copied attachment; originalBytes is read from the file when the object is built, so for
     * copies made by store it equals the number of bytes copied.
     */
    data class Picked(
        val id: String,
        val name: String,
        val mime: String,
        val file: File,
        val ticket: Long,
        val originalBytes: Long = file.length(),
        val original: Boolean = true,
    )

    companion object {
        /**
         * 20 MiB, that is 20,971,520 bytes, enforced both against the provider-reported size and
         * while streaming.
         */
        const val MAX_BYTES: Long = 20L * 1024 * 1024
        const val REQUEST = 39021
    }

    /**
     * Both maps are keyed by the same random local id; compressed caches the reduced image variant
     * of an entry in files.
     */
    private val files = ConcurrentHashMap<String, Picked>()
    private val compressed = ConcurrentHashMap<String, Picked>()
    private val root = File(activity.cacheDir, "agent-attachment-drafts").apply {
        mkdirs()
    }

    /**
     * Non-null only while a pick is waiting; it is volatile because pick sets it on the caller
     * thread and result reads it on the UI thread.
     */
    @Volatile
    private var pending: CompletableFuture<List<Uri>>? = null

    /**
     * Set only while a camera capture is open; result prefers its URI over anything in the
     * returned intent.
     */
    @Volatile
    private var camera: Pair<Uri, File>? = null

    /**
     * Blocks the caller for up to five minutes, so it must not run on the UI thread, which is the
     * thread that delivers the activity result.
     */
    fun pick(kind: String, ticket: Long): JSONObject {
        require(kind in setOf("camera", "images", "files")) { "附件来源无效" }
        check(pending == null) { "文件选择器已经打开" }
        val future = CompletableFuture<List<Uri>>()
        pending = future
        activity.runOnUiThread {
            // Failing the future here makes the wait below end at once instead of timing out.
            if (!current(ticket) || activity.isFinishing || activity.isDestroyed) {
                future.completeExceptionally(IllegalStateException("设备连接已改变"))
                return@runOnUiThread
            }
            try {
                val intent = when (kind) {
                    "camera" -> {
                        // createNewFile must report a brand-new file; if it does not, the check
                        // throws and the catch below fails the future.
                        val output = File(
                            activity.cacheDir,
                            "agent-camera/" + UUID.randomUUID() + ".jpg",
                        ).apply { parentFile?.mkdirs(); check(createNewFile()) }
                        val uri = Uri.parse(
                            "content://${activity.packageName}.agent-camera/${output.name}",
                        )
                        camera = uri to output
                        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                            putExtra(MediaStore.EXTRA_OUTPUT, uri)
                            // Setting clipData makes the grant flags apply to the output URI for
                            // the camera app.
                            clipData = ClipData.newRawUri("photo", uri)
                            addFlags(
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                            )
                        }
                    }
                    "images" -> Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                        type = "image/*"
                        // Five matches the per-message limit that store enforces.
                        putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 5)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    else -> Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = if (kind == "images") "image/*" else "*/*"
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                }
                activity.startActivityForResult(intent, REQUEST)
            } catch (error: Exception) {
                future.completeExceptionally(IllegalStateException("无法打开文件选择器", error))
            }
        }
        try {
            // Throws TimeoutException when no result arrives, or ExecutionException when the
            // future was failed.
            val uris = future.get(5, TimeUnit.MINUTES)
            check(current(ticket)) { "设备连接已改变，请重新选择文件" }
            require(uris.size <= 5) { "每条消息最多添加 5 个附件" }
            return store(uris, ticket)
        } finally {
            // Runs on success, cancel and error alike: store has already copied the photo, so the
            // capture grant is revoked and the temporary file removed.
            camera?.let {
                activity.revokeUriPermission(
                    it.first,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
                it.second.delete()
            }
            camera = null
            pending = null
        }
    }

    /**
     * URIs are handled in order; if one fails, only its partial copy is deleted, while copies made
     * earlier stay registered in files.
     */
    fun store(selected: List<Uri>, ticket: Long): JSONObject {
        check(current(ticket)) { "设备连接已改变" }
        require(selected.size <= 5) { "每条消息最多添加 5 个附件" }
        val results = JSONArray()
        selected.forEach { uri ->
            require(uri.scheme == "content") { "请选择系统文件提供程序中的文件" }
            var name = "附件"
            // -1 marks an unknown size, leaving the streaming count as the only limit.
            var size = -1L
            activity.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { row ->
                if (row.moveToFirst()) {
                    val nameIndex = row.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = row.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0 && !row.isNull(nameIndex)) {
                        name = row.getString(nameIndex) ?: name
                    }
                    if (sizeIndex >= 0 && !row.isNull(sizeIndex)) {
                        size = row.getLong(sizeIndex)
                    }
                }
            }
            // For example, a reported size of 25,000,000 is rejected before any byte is read.
            if (size > MAX_BYTES) throw IllegalArgumentException("$name 超过 20 MB")
            val id = UUID.randomUUID().toString()
            val dest = File(root, id)
            try {
                activity.contentResolver.openInputStream(uri)?.use { input ->
                    dest.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The check comes before the write, so a stream of 20,971,521 bytes
                            // fails on its last chunk and the destination never grows past the
                            // limit.
                            if (total > MAX_BYTES) throw IllegalArgumentException(
                                "$name 超过 20 MB",
                            )
                            output.write(buffer, 0, read)
                        }
                        if (total <= 0L) throw IllegalArgumentException("$name 是空文件")
                    }
                } ?: throw IllegalArgumentException("无法读取 $name")
                check(current(ticket)) { "设备连接已改变" }
                val mime = activity.contentResolver.getType(uri) ?: "application/octet-stream"
                // Names longer than 180 characters are truncated.
                val picked = Picked(id, name.take(180), mime, dest, ticket)
                files[id] = picked
                val metadata = JSONObject()
                    .put("local_id", id)
                    .put("name", picked.name)
                    .put("mime", mime)
                    .put("bytes", dest.length())
                if (mime.startsWith("image/")) {
                    AgentImageProcessor.thumbnail(dest)?.let {
                        metadata.put("thumbnail", it)
                    }
                }
                results.put(metadata)
            } catch (error: Exception) {
                dest.delete()
                throw error
            }
        }
        // An empty selection, as result sends on cancel, yields cancelled true with an empty files
        // array.
        return JSONObject().put("cancelled", selected.isEmpty()).put("files", results)
    }

    fun result(code: Int, data: Intent?) {
        val uris = if (code == Activity.RESULT_OK) {
            // Camera output comes first, then a multi-item clipData, then the single data URI; a
            // non-OK code always gives an empty list.
            camera?.first?.let { listOf(it) } ?: data?.clipData?.let { clip ->
                (0 until clip.itemCount).map { clip.getItemAt(it).uri }
            } ?: listOfNotNull(data?.data)
        } else {
            emptyList()
        }
        // With no pick waiting, the result is dropped.
        pending?.complete(uris)
    }

    fun file(id: String, ticket: Long, original: Boolean = true): Picked {
        val picked = files[id] ?: throw IllegalArgumentException("附件已失效，请重新选择")
        check(picked.ticket == ticket && current(ticket)) { "设备连接已改变，请重新选择附件" }
        // Originals and non-image files return the stored copy itself.
        if (original || !picked.mime.startsWith("image/")) return picked
        // computeIfAbsent runs the compression at most once per id and reuses that result on later
        // calls.
        return compressed.computeIfAbsent(id) {
            AgentImageProcessor.compressed(picked, root)
        }.also {
            check(current(ticket)) { "设备连接已改变，请重新选择附件" }
        }
    }

    fun close() {
        pending?.completeExceptionally(IllegalStateException("页面已关闭"))
        pending = null
        // Only compressed files inside root are deleted, because an entry whose file lies
        // elsewhere may share the original copy, which the next loop removes.
        compressed.values.forEach { if (it.file.parentFile == root) it.file.delete() }
        compressed.clear()
        files.values.forEach { it.file.delete() }
        files.clear()
    }
}
