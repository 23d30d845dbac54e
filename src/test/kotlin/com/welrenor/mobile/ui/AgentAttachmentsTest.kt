/*
 * Robolectric tests for the agent's attachment sources: camera capture through
 * AgentCameraProvider, the document picker, the photo library, and image thumbnails and compressed
 * copies. A pick call waits for an activity result, so serve runs it on another thread while the
 * test idles the main looper and answers the launched intent. Test files are written under
 * cacheDir/agent-camera and made readable through the shadow content resolver. The picker and the
 * library check each call's ticket against the ticket field, so raising that field makes drafts
 * from earlier calls fail.
 */
package com.welrenor.mobile.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Random
import java.util.UUID
import java.util.concurrent.*
import org.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The media store of a phone with 30 photos, ids 30 down to 1. */
private class FakeMediaStore : ContentProvider() {
    override fun onCreate() = true
    /**
     * A URI ending in a number returns that one row. Otherwise it returns ids 30 down to 1 below
     * the first selection argument, or all of them when there is none, since 99 is above every id.
     * Columns are filled by projection name.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(projection).apply {
            (uri.lastPathSegment!!.toLongOrNull()?.let(::listOf) ?: (30L downTo 1).filter { it < (args?.get(0)?.toLong() ?: 99) }).forEach { id ->
                addRow(projection!!.map { mapOf("_id" to id, "_display_name" to "p$id.jpg", "mime_type" to "image/jpeg", "_size" to 3L)[it] })
            }
        }
    override fun getType(uri: Uri) = "image/jpeg"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

/** Attachments from the camera, the pickers and the photo library, and their images. */
@RunWith(RobolectricTestRunner::class)
class AgentAttachmentsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val base = "content://com.welrenor.mobile.agent-camera/"
    /**
     * Registering the real camera provider lets tests write its output files and query it
     * directly.
     */
    private val camera = Robolectric.setupContentProvider(AgentCameraProvider::class.java, Uri.parse(base).authority)
    /**
     * Compared against the ticket of each call by the picker and library checks.
     */
    private var ticket = 1L
    private val picker = AgentAttachmentPicker(activity) { it == ticket }

    /** Reads bypass the provider: Robolectric cannot close its descriptors without --add-opens java.base/java.io. */
    private fun readable(uri: Uri, read: () -> ByteArray = { File(activity.cacheDir, "agent-camera/${uri.lastPathSegment}").readBytes() }) =
        uri.also { shadowOf(activity.contentResolver).registerInputStreamSupplier(it) { read().inputStream() } }
    /**
     * Writes the bytes to a random .jpg in the camera directory and returns its readable content
     * URI, as a finished capture would be.
     */
    private fun capture(bytes: ByteArray) = UUID.randomUUID().toString().let { name ->
        File(activity.cacheDir, "agent-camera/$name.jpg").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        readable(Uri.parse("$base$name.jpg"))
    }

    /**
     * Runs call on a pool thread, then for up to 10 s idles the main looper, answers and sleeps 5
     * ms until it finishes; get waits at most one more second.
     */
    private fun <T> serve(call: () -> T, answer: () -> Unit): T {
        val future = CompletableFuture.supplyAsync(call)
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!future.isDone && System.nanoTime() < end) { shadowOf(Looper.getMainLooper()).idle(); answer(); Thread.sleep(5) }
        return future.get(1, TimeUnit.SECONDS)
    }
    private fun JSONObject.file(index: Int = 0) = getJSONArray("files").getJSONObject(index)
    /**
     * Answers only when an activity was started for a result, using the next such intent if there
     * is one.
     */
    private fun launched(answer: (Intent) -> Unit) = { shadowOf(activity).nextStartedActivityForResult?.let { answer(it.intent) }; Unit }

    @Test fun cameraPhotoBecomesADraftThroughTheCameraProvider() {
        var output: Uri? = null
        val result = serve({ picker.pick("camera", 1) }, launched { intent ->
            output = readable(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)
            // Writes through the provider's descriptor, the way a camera app fills the output.
            FileOutputStream(camera.openFile(output!!, "w").fileDescriptor).use { it.write(byteArrayOf(7, 8, 9)) }
            picker.result(Activity.RESULT_OK, null)
        })
        val file = result.file()
        assertEquals("拍摄照片.jpg" to "image/jpeg", file.getString("name") to file.getString("mime"))
        // The camera's temporary file is gone once the draft exists.
        assertFalse(File(activity.cacheDir, "agent-camera/${output!!.lastPathSegment}").exists())
        val picked = picker.file(file.getString("local_id"), 1)
        assertArrayEquals(byteArrayOf(7, 8, 9), picked.file.readBytes())
        // Queries for the used capture, an upper-cased name and a nested path are all refused.
        listOf(output!!.lastPathSegment!!, capture(byteArrayOf(1)).lastPathSegment!!.uppercase(), "a/${UUID.randomUUID()}.jpg").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { camera.query(Uri.parse(base + it), null, null, null, null) }
        }
        ticket = 2
        assertThrows(IllegalStateException::class.java) { picker.file(file.getString("local_id"), 1) }
        picker.close()
        // close deletes the stored draft files.
        assertFalse(picked.file.exists())
    }

    @Test fun documentPickerReturnsEveryChosenFileAndCancelReturnsNone() {
        val chosen = listOf(capture(byteArrayOf(1)), capture(byteArrayOf(2, 2)))
        val result = serve({ picker.pick("files", 1) }, launched { intent ->
            assertEquals(Intent.ACTION_OPEN_DOCUMENT to "*/*", intent.action to intent.type)
            // Two clip items; both come back in order with their byte sizes, 1 and 2.
            picker.result(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", chosen[0]).apply { addItem(ClipData.Item(chosen[1])) } })
        })
        assertEquals(listOf(1L, 2L), List(2) { result.file(it).getLong("bytes") })
        val cancelled = serve({ picker.pick("images", 1) }, launched { picker.result(Activity.RESULT_CANCELED, null) })
        assertTrue(cancelled.getBoolean("cancelled")); assertEquals(0, cancelled.getJSONArray("files").length())
        // Refused: an unknown kind, a file URI, an empty file and six files in one call.
        listOf({ picker.pick("audio", 1) }, { picker.store(listOf(Uri.parse("file:///etc/hosts")), 1) },
            { picker.store(listOf(capture(ByteArray(0))), 1) }, { picker.store(List(6) { chosen[0] }, 1) })
            .forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }

    @Test fun photoLibraryPagesImagesAndSelectsThemIntoDrafts() {
        // Registers the fake under the media authority so that MediaStore image URIs resolve to
        // it.
        Robolectric.buildContentProvider(FakeMediaStore::class.java).create("media")
        // Only id 30 has readable content, and it is the one selected below.
        readable(ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), 30)) { byteArrayOf(1, 2, 3) }
        val library = AgentPhotoLibrary(activity) { it == ticket }
        // Without "request", no permission is asked for and access reports "none".
        assertEquals("none", library.list(JSONObject(), 1).getString("access"))
        val first = serve({ library.list(JSONObject().put("request", true), 1) }) {
            // Grants the permission only after it has been requested, then reports the result back
            // to the library.
            if (shadowOf(activity).lastRequestedPermission != null) {
                shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES); library.permissionResult()
            }
        }
        // The first page holds 24 of the 30 photos, and next is a cursor for the remaining 6.
        assertEquals("full", first.getString("access")); assertEquals(24, first.getJSONArray("files").length())
        val rest = library.list(JSONObject().put("before", first.getString("next")), 1)
        assertEquals(6, rest.getJSONArray("files").length()); assertFalse(rest.has("next"))
        val media = first.file().getString("media_id")
        // Later lists need no request and start again at the newest photo.
        assertEquals(media, library.list(JSONObject(), 1).file().getString("media_id"))
        fun select(vararg ids: String) = library.select(JSONObject().put("ids", JSONArray(ids)), ticket, picker)
        val stored = select(media).file()
        assertEquals("p30.jpg" to 3L, stored.getString("name") to stored.getLong("bytes"))
        // The same id twice is refused.
        assertThrows(IllegalArgumentException::class.java) { select(media, media) }
        ticket = 2
        // The library's last list was made under ticket 1, so a select under ticket 2 fails as
        // stale.
        assertThrows(IllegalStateException::class.java) { select(media) }
        library.list(JSONObject(), 2)
        assertThrows(IllegalArgumentException::class.java) { select(media) }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun imagesGetThumbnailsAndCompressedCopies() {
        // Seeded noise makes a PNG that compresses poorly; a flat green one compresses well.
        fun png(size: Int, alpha: Boolean = false, noise: Boolean = true) = ByteArrayOutputStream().also {
            val random = Random(1)
            Bitmap.createBitmap(IntArray(size * size) { if (noise) random.nextInt() else Color.GREEN }, size, size, Bitmap.Config.ARGB_8888)
                .apply { setHasAlpha(alpha) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // One image and one text file go in one call, and only the image gets a thumbnail.
        val stored = picker.store(listOf(capture(png(600)), capture("text".toByteArray())), 1)
        assertTrue(stored.file(0).getString("thumbnail").startsWith("data:image/jpeg;base64,"))
        assertFalse(stored.file(1).has("thumbnail"))
        val photo = stored.file().getString("local_id")
        // original = false asks for a compressed copy, and a second request returns the same
        // object, so the copy is cached.
        val small = picker.file(photo, 1, original = false)
        assertEquals("拍摄照片.jpg" to "image/jpeg", small.name to small.mime); assertFalse(small.original)
        assertTrue(small.file.length() < small.originalBytes); assertSame(small, picker.file(photo, 1, original = false))
        // A file that is not an image has no compressed copy.
        assertThrows(IllegalArgumentException::class.java) { picker.file(stored.file(1).getString("local_id"), 1, original = false) }
        fun compress(bytes: ByteArray) = AgentImageProcessor.compressed(
            AgentAttachmentPicker.Picked("x", "a.png", "image/png", File(activity.cacheDir, "x").apply { writeBytes(bytes) }, 1), activity.cacheDir)
        // An image with alpha becomes WebP, and the name's extension changes to match.
        assertEquals("image/webp" to "a.webp", compress(png(300, alpha = true)).let { it.mime to it.name })
        // A flat 64-pixel image comes back as the input PNG file itself, still named x.
        assertEquals("image/png" to "x", compress(png(64, noise = false)).let { it.mime to it.file.name })
    }
}
