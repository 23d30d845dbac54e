package com.welrenor.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.welrenor.mobile.platform.ConfigStore
import com.welrenor.mobile.platform.SqliteOutbox
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The app as it starts: Robolectric creates PhoneApp and opens a screen, whose text is printed and
 * drawn to a PNG. `-Dscreen=<class>` (e.g. `ui.SettingsActivity`) opens another screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class AppStartTest {
    @Test
    fun appStartsAndShowsTheScreen() {
        val app = app()
        // onCreate built the real parts, with nothing stored yet.
        assertNull(app.configStore.load())
        assertTrue(app.outbox is SqliteOutbox)
        assertEquals(ConfigStore(app).partition(), app.configStore.partition())

        val name = System.getProperty("screen")?.takeIf { it.isNotBlank() } ?: "ui.MainActivity"
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(if (name.startsWith("com.")) name else "com.welrenor.mobile.$name") as Class<out Activity>
        val activity = Robolectric.buildActivity(type).setup().get()
        ShadowLooper.idleMainLooper()
        val texts = activity.visibleTexts().filter { it.isNotBlank() }
        println("== ${type.simpleName} ==\n" + texts.joinToString("\n"))
        println("screenshot: " + screenshot(activity, type.simpleName))

        // Another screen is only shown: one opened without its extras may close at once.
        if (type.simpleName == "MainActivity") {
            assertTrue(texts.contains(app.getString(R.string.conn_unconfigured)))
            assertTrue(texts.contains(app.getString(R.string.main_service_off)))
            assertTrue(texts.contains(app.getString(R.string.main_settings)))
        }
    }

    private fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        root.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY),
        )
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screens.dir", "target/screens"), "$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
