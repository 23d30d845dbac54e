/*
 * Tests cover the phone self-update path. PhoneReleaseFeed reads a release list and downloads and
 * checks an APK. AppUpdateActivity moves through checking, failure, offer, download and up-to-date
 * states. PhoneUpdateInstallReceiver passes PackageInstaller results to app().updates. Releases
 * are built as JSON whose digest and size match apk, so only changing those fields makes a release
 * or file mismatch. Responses are queued on a MockWebServer in the order the code under test
 * requests them.
 */
package com.welrenor.mobile.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Button
import com.welrenor.mobile.app
import com.welrenor.mobile.await
import com.welrenor.mobile.core.PhoneReleaseFeed
import com.welrenor.mobile.routeAllRequestsTo
import com.welrenor.mobile.ui.AppUpdateActivity
import com.welrenor.mobile.update.PhoneUpdates.Phase
import com.welrenor.mobile.visibleTexts
import com.welrenor.mobile.visibleViews
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PhoneUpdatesTest {
    private val server = MockWebServer()
    /**
     * 10 characters repeated 900 times gives 9,000 bytes.
     */
    private val apk = "apk-bytes-".repeat(900).toByteArray()
    /**
     * Lowercase hex SHA-256 of apk, 64 characters, matching the form feeds carry.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    @After fun stop() = server.shutdown()

    /**
     * Version is "0.3." plus the code, so release(72) reads 0.3.72; the URL is relative.
     */
    private fun release(code: Long, sha256: String = sha) = JSONObject().put("code", code).put("version", "0.3.$code")
        .put("sha256", sha256).put("size", apk.size).put("url", "apk/$code.apk")
    private fun feed(vararg releases: JSONObject) =
        MockResponse().setBody(JSONObject().put("releases", JSONArray(releases.toList())).toString())
    private fun body(bytes: ByteArray) = MockResponse().setBody(Buffer().write(bytes))

    @Test
    fun feedOffersTheNewestReleaseAndDownloadsOnlyTheExactApk() {
        // Both the feed path and release URLs resolve under /os/, so apk/73.apk becomes
        // /os/apk/73.apk.
        val releaseFeed = PhoneReleaseFeed(OkHttpClient(), server.url("/os/"))
        // The list is out of order; the newest by code, 73, must win.
        server.enqueue(feed(release(71), release(73), release(72)))
        val newest = releaseFeed.check(70, "com.welrenor.mobile")!!
        assertEquals("/os/phone/com.welrenor.mobile/releases.json", server.takeRequest().path)
        assertEquals(73L to server.url("/os/apk/73.apk"), newest.code to newest.url)
        server.enqueue(feed(release(71)))
        // Installed 71 with only 71 offered gives null, meaning no update.
        assertNull(releaseFeed.check(71, "p"))
        // A bad digest or a failed answer is an error, not "no update".
        server.enqueue(feed(release(80, "abc")))
        server.enqueue(MockResponse().setResponseCode(500))
        repeat(2) { assertThrows(IOException::class.java) { releaseFeed.check(70, "p") } }

        val file = File(app().cacheDir, "update.apk")
        server.enqueue(body(apk))
        val progress = mutableListOf<Int>()
        releaseFeed.download(newest, file) { progress += it }
        // Progress starts at 0, ends at 100, and distinct-sorted equals itself, so it only rises
        // and never repeats.
        assertEquals(listOf(0, 100), listOf(progress.first(), progress.last()))
        assertEquals(progress.distinct().sorted(), progress)
        assertTrue(releaseFeed.matches(newest, file))
        // A file matches only when both digest and size agree.
        assertFalse(releaseFeed.matches(newest.copy(sha256 = "0".repeat(64)), file))
        assertFalse(releaseFeed.matches(newest.copy(size = apk.size + 1L), file))
        // Short, failed and oversized downloads fail and leave no file behind.
        listOf(body(apk.copyOf(100)), MockResponse().setResponseCode(404), body(apk + apk)).forEach {
            server.enqueue(it)
            assertThrows(IOException::class.java) { releaseFeed.download(newest, file) {} }
            assertFalse(file.exists())
        }
    }

    @Test
    fun updateScreenChecksShowsEachStateAndRetriesAFailedCheck() {
        val app = app()
        // PhoneUpdates reads the fixed feed host; route it to the mock server.
        app.routeAllRequestsTo(server)
        // The first answer waits until the screen was seen checking.
        val gate = CountDownLatch(1)
        // Every dispatch blocks on gate, so the first check is held until the test has seen the
        // checking text and the disabled button.
        server.dispatcher = object : QueueDispatcher() {
            override fun dispatch(request: RecordedRequest) = gate.await().let { super.dispatch(request) }
        }
        // The 503 makes the first check fail with a retry message.
        server.enqueue(MockResponse().setResponseCode(503))
        val activity = Robolectric.buildActivity(AppUpdateActivity::class.java).setup().get()
        fun button(label: String) = visibleViews(activity.window.decorView).single { it is Button && it.text == label }
        assertTrue("正在检查更新" in activity.visibleTexts())
        assertFalse(button("检查更新").isEnabled)
        gate.countDown()
        // The title and the error line are one text joined by a newline.
        await { "检查 App 版本\n暂时无法检查更新，请重试" in activity.visibleTexts() }
        assertEquals("/phone/com.welrenor.mobile/releases.json", server.takeRequest().path)

        server.enqueue(feed(release(72)))
        button("检查更新").performClick()
        await { "发现新版本 0.3.72" in activity.visibleTexts() }
        // The download re-reads the feed and fetches the apk; getPackageArchiveInfo finds no
        // package (nor signature) in these bytes, so the file is refused and the offer stays.
        server.enqueue(feed(release(72)))
        server.enqueue(body(apk))
        button("更新").performClick()
        // Right after the click, the screen shows the download at 0%.
        assertTrue("正在下载更新 0%" in activity.visibleTexts())
        await { "发现新版本 0.3.72\n更新包下载或校验失败，请重试" in activity.visibleTexts() }
        // Three requests: the first check's feed, the download's feed re-read, then the APK.
        assertEquals("/apk/72.apk", server.run { takeRequest(); takeRequest(); takeRequest() }.path)
        // The refused file is not left in the updates directory.
        assertTrue(File(app.noBackupFilesDir, "updates").listFiles().orEmpty().isEmpty())

        // Release 70 is not newer than the installed build, so the screen reports up to date.
        server.enqueue(feed(release(70)))
        button("检查更新").performClick()
        await { "已是最新版本" in activity.visibleTexts() }
    }

    @Test
    fun installResultsReachUpdatesOnlyForTheStoredSession() {
        val app = app()
        val prefs = app.getSharedPreferences("phone-app-updates", Context.MODE_PRIVATE)
        // Only results for stored session 5 are acted on.
        prefs.edit().putInt("install_session_id", 5).commit()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Sends an explicit broadcast to the receiver with a session, status and confirmation
        // intent, then idles the looper so the receiver runs.
        fun send(session: Int, status: Int) {
            app.sendBroadcast(Intent("com.welrenor.mobile.UPDATE_INSTALL_RESULT").setClass(app, PhoneUpdateInstallReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, confirm))
            ShadowLooper.idleMainLooper()
        }
        // An unknown session 9 changes nothing and leaves no confirmation.
        send(9, PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals(Phase.IDLE, app.updates.state.phase)
        assertNull(app.updates.takeConfirmation())

        // Pending user action moves to INSTALLING and stores the confirmation intent, which
        // takeConfirmation hands out.
        send(5, PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals(Phase.INSTALLING, app.updates.state.phase)
        assertEquals(confirm.action, app.updates.takeConfirmation()?.action)
        // Success moves to CURRENT and removes the stored session id.
        send(5, PackageInstaller.STATUS_SUCCESS)
        assertEquals(Phase.CURRENT, app.updates.state.phase)
        assertFalse(prefs.contains("install_session_id"))
        // The session is done: a late failure for it is ignored.
        send(5, PackageInstaller.STATUS_FAILURE)
        // Equal to a State built from the phase alone, so no late error was recorded.
        assertEquals(PhoneUpdates.State(Phase.CURRENT), app.updates.state)
    }
}
