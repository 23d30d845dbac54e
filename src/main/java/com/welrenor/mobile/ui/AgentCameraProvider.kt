/*
 * Serves JPEG files kept in the app cache's agent-camera directory through content URIs,
 * read-only. Every provider call goes through file(), which accepts only one path segment made of
 * 36 lowercase hex digits or hyphens plus ".jpg", and only if that file already exists; otherwise
 * require throws IllegalArgumentException. openFile returns a descriptor in the caller's mode, and
 * query reports a fixed display name and the file's length.
 */
package com.welrenor.mobile.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import java.io.File

internal class AgentCameraProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    private fun file(uri: Uri): File{
        val name = uri.lastPathSegment.orEmpty()
        // A name such as "x/y.jpg" has two segments and fails, and the character class has no dot,
        // so ".." can never pass.
        require(uri.pathSegments.size == 1 && name.matches(Regex("""[0-9a-f-]{36}\.jpg""")))
        return File(checkNotNull(context).cacheDir, "agent-camera/$name").also { require(it.isFile) }
    }
    override fun getType(uri: Uri) = "image/jpeg"
    override fun openFile(
        uri: Uri,
        mode: String,
    ) = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        args: Array<out String>?,
        order: String?,
    ): Cursor {
        val source = file(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { column ->
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> "拍摄照片.jpg"
                    OpenableColumns.SIZE -> source.length()
                    else -> null
                }
            })
        }
    }
    /**
     * Inserts throw, while update and delete report zero rows changed.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
