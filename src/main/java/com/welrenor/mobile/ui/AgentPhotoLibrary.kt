/*
 * Pages through the device's images in MediaStore for a caller identified by a ticket, and gives
 * each image a random media id and a small inline JPEG thumbnail. select later turns chosen ids
 * back into content URIs for an AgentAttachmentPicker. list can first ask for photo permissions
 * and block until permissionResult or close completes the shared future, or five minutes pass. The
 * id maps belong to one owner ticket at a time, and the current callback is checked again between
 * steps so that work for a stale ticket throws.
 */
package com.welrenor.mobile.ui

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Size
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

internal class AgentPhotoLibrary(
    private val activity: Activity,
    private val current: (Long) -> Boolean,
) {
    /**
     * Non-null only while a list call waits on the permission dialog; permissionResult or close
     * completes it.
     */
    @Volatile private var permission: CompletableFuture<Unit>? = null
    private val entries = ConcurrentHashMap<String, Entry>()
    /**
     * Reverse map from content URI string to media id, so one photo keeps one id across pages for
     * the same owner.
     */
    private val tokens = ConcurrentHashMap<String, String>()
    /**
     * Long.MIN_VALUE means no owner yet, so the first list call always resets the maps.
     */
    @Volatile private var owner = Long.MIN_VALUE

    fun list(payload: JSONObject, ticket: Long): JSONObject {
        check(current(ticket)) { "设备连接已改变" }
        if (payload.optBoolean("request")) {
            // Only one dialog may wait at a time; a second request fails rather than replacing the
            // future.
            check(permission == null) { "照片权限窗口已经打开" }
            val result = CompletableFuture<Unit>()
            permission = result
            activity.runOnUiThread {
                if (!current(ticket) || activity.isFinishing || activity.isDestroyed) {
                    result.completeExceptionally(IllegalStateException("页面已关闭"))
                } else try {
                    activity.requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                        ),
                        REQUEST,
                    )
                } catch (error: Exception) {
                    result.completeExceptionally(error)
                }
            }
            try {
                // The value is ignored, because completion only means the dialog ended. access()
                // below reads what was actually granted, and a timeout throws TimeoutException.
                result.get(5, TimeUnit.MINUTES)
            } finally {
                // Cleared in finally so a later request can open after success, failure or
                // timeout.
                permission = null
            }
        }
        check(current(ticket)) { "设备连接已改变" }
        // A new ticket drops all earlier ids, so select cannot resolve ids from an older ticket.
        if (owner != ticket) {
            entries.clear()
            tokens.clear()
            owner = ticket
        }
        val access = access()
        val files = JSONArray()
        if (access == "none") return JSONObject().put("access", access).put("files", files)
        // Paging cursor taken from the previous response's next. A blank, non-numeric or
        // non-positive value starts from the newest image.
        val before = payload.optString("before").toLongOrNull()?.takeIf { it > 0 }
        val args = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "_id DESC")
            // One extra row tells whether another page follows.
            putInt(ContentResolver.QUERY_ARG_LIMIT, PAGE + 1)
            // With descending _id order, selecting ids below before continues right after the
            // previous page. For example, a page ending at id 500 returns next "500", and the
            // following call reads ids 499 and lower.
            if (before != null) {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "${MediaStore.Images.Media._ID} < ?")
                putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("$before"))
            }
        }
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
        )
        var last: Long? = null
        var more = false
        activity.contentResolver.query(collection, projection, args, null)?.use { rows ->
            while (rows.moveToNext()) {
                // The 25th row only shows that another page exists; it gets no id and does not
                // change last.
                if (files.length() >= PAGE) {
                    more = true
                    break
                }
                check(current(ticket)) { "设备连接已改变" }
                val id = rows.getLong(0)
                last = id
                val uri = ContentUris.withAppendedId(collection, id)
                // computeIfAbsent reuses the existing id when overlapping pages list the same URI.
                val media = tokens.computeIfAbsent(uri.toString()) { UUID.randomUUID().toString() }
                entries[media] = Entry(uri, ticket)
                files.put(
                    JSONObject()
                        .put("media_id", media)
                        .put("name", rows.getString(1) ?: "照片")
                        .put("mime", rows.getString(2) ?: "image/jpeg")
                        .put("bytes", rows.getLong(3))
                        .put("thumbnail", thumbnail(uri)),
                )
            }
        }
        check(current(ticket)) { "设备连接已改变" }
        return JSONObject().put("access", access).put("files", files).apply {
            if (more && last != null) put("next", "$last")
        }
    }

    fun select(payload: JSONObject, ticket: Long, picker: AgentAttachmentPicker): JSONObject {
        check(current(ticket) && owner == ticket) { "照片选择已失效，请重新打开相册" }
        val ids = payload.optJSONArray("ids") ?: throw IllegalArgumentException("请选择照片")
        require(ids.length() in 1..5) { "每条消息最多添加 5 张照片" }
        val selected = List(ids.length()) { ids.getString(it) }
        require(selected.distinct().size == selected.size) { "照片不能重复选择" }
        // Each id must have been issued by list under this same ticket, otherwise the call throws.
        val uris = selected.map { id -> entries[id]?.takeIf { it.ticket == ticket }?.uri ?: throw IllegalArgumentException("照片选择已失效") }
        return try {
            picker.store(uris, ticket)
        } catch (error: SecurityException) {
            throw IllegalArgumentException("照片访问权限已改变，请重新选择", error)
        }
    }

    fun permissionResult() {
        permission?.complete(Unit)
    }

    fun close() {
        permission?.completeExceptionally(IllegalStateException("页面已关闭"))
        permission = null
        entries.clear()
        tokens.clear()
    }

    /**
     * READ_MEDIA_IMAGES is checked first, so a full grant wins over the user-selected one.
     */
    private fun access(): String = when {
        activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) ==
            PackageManager.PERMISSION_GRANTED -> "full"
        activity.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) ==
            PackageManager.PERMISSION_GRANTED -> "limited"
        else -> "none"
    }

    /**
     * Any load or compress failure yields an empty string, so one bad image does not fail the
     * page. The bitmap is recycled whether or not encoding succeeds.
     */
    private fun thumbnail(uri: Uri): String = runCatching {
        val bitmap = activity.contentResolver.loadThumbnail(uri, Size(160, 160), null)
        try {
            val image = ByteArrayOutputStream()
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 72, image))
            "data:image/jpeg;base64," + Base64.encodeToString(image.toByteArray(), Base64.NO_WRAP)
        } finally {
            bitmap.recycle()
        }
    }.getOrDefault("")

    private data class Entry(val uri: Uri, val ticket: Long)

    companion object {
        const val REQUEST = 39022
        private const val PAGE = 24
    }
}
