/*
 * Shows the app's version, session and collection status, and runs a check, download and install
 * flow held in the shared PhoneUpdates object. Button taps and launch extras call into
 * PhoneUpdates, which reports changes back through the registered listener so that render()
 * redraws from its state snapshot. Two flags carry the user's intent across recreation and a trip
 * to system settings: installAfterDownload asks render() to start installing once the phase
 * reaches READY, and resumeInstall re-arms that after the unknown-sources permission screen. The
 * observer is registered only between onResume and onPause, and pending intents are launched only
 * while the activity is resumed and focused.
 */
package com.welrenor.mobile.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.welrenor.mobile.BuildConfig
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.R
import com.welrenor.mobile.core.PhoneRelease
import com.welrenor.mobile.update.PhoneUpdates

class AppUpdateActivity : Activity() {
    private val app: PhoneApp by lazy { PhoneApp.of(this) }
    /**
     * Set when the user asks for a download; cleared when download() returns false, when state
     * carries an error, or when render() hands off to requestInstall.
     */
    private var installAfterDownload = false
    /**
     * True while the user is away in the install-permission settings; onResume consumes it and, if
     * permission is now granted, sets installAfterDownload so the next READY render installs.
     */
    private var resumeInstall = false
    /**
     * Tracks whether the observer is registered, so onPause removes it only once and render()
     * skips its one-shot launches when not in the foreground.
     */
    private var resumed = false
    private val updates: PhoneUpdates by lazy { app.updates }
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var updateButton: Button
    private lateinit var checkButton: Button
    /**
     * Held in one field so the same function reference is passed to both observe and
     * removeObserver.
     */
    private val listener: () -> Unit = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.DashboardTheme)
        super.onCreate(savedInstanceState)
        installAfterDownload = savedInstanceState?.getBoolean(KEY_INSTALL_AFTER_DOWNLOAD) ?: false
        resumeInstall = savedInstanceState?.getBoolean(KEY_RESUME_INSTALL) ?: false
        val page = Ui.page(this, "版本与连接")
        page.column.addView(
            Ui.text(this, "当前版本 ${BuildConfig.VERSION_NAME}", 18f, bold = true),
            Ui.row(this),
        )
        val session = if (app.configStore.userId() != null) "已登录" else "未登录"
        val collection = if (app.configStore.canCollect()) "采集已开启" else "采集已关闭"
        page.column.addView(Ui.text(this, "$session · $collection", 14f), Ui.row(this))
        status = Ui.text(this, "", 15f).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        page.column.addView(status, Ui.row(this, topGapDp = 20))
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        page.column.addView(progress, Ui.row(this))
        updateButton = Ui.button(this, "更新") {
            val state = updates.state
            val release = state.release ?: return@button
            // The button is visible only for AVAILABLE and READY: READY installs the downloaded
            // release, AVAILABLE starts the download.
            if (state.phase == PhoneUpdates.Phase.READY) requestInstall(release) else requestDownload(release)
        }
        page.column.addView(updateButton, Ui.row(this, topGapDp = 16))
        checkButton = Ui.button(this, "检查更新") { updates.check(manual = true) }
        page.column.addView(checkButton, Ui.row(this))
        setContentView(page.scroll)
        // Only on first creation, so recreation does not trigger the download or a check again.
        if (savedInstanceState == null) {
            // Start the download directly when launched for the release that is currently on offer.
            val offered = updates.state.release
            // Both the version code and hash extras must match the offered release; missing extras
            // read as -1 and null. Otherwise a manual check starts only from IDLE, so a check or
            // download already under way is left alone.
            when {
                offered != null &&
                    offered.code == intent.getLongExtra(EXTRA_CODE, -1L) &&
                    offered.sha256 == intent.getStringExtra(EXTRA_HASH) -> requestDownload(offered)
                updates.state.phase == PhoneUpdates.Phase.IDLE -> updates.check(manual = true)
            }
        }
        render()
    }

    override fun onResume() {
        super.onResume()
        // Skips registration if the views were never built, since render() writes to them.
        if (!::status.isInitialized) return
        resumed = true
        updates.observe(listener)
        if (resumeInstall) {
            resumeInstall = false
            // Auto-install is re-armed only if permission was actually granted in settings;
            // otherwise the user must tap again.
            if (packageManager.canRequestPackageInstalls()) installAfterDownload = true
        }
        render()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // render() launches confirmations and installs only with window focus, so regaining focus
        // gives it another chance.
        if (hasFocus && resumed) render()
    }

    override fun onPause() {
        if (resumed) updates.removeObserver(listener)
        resumed = false
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_INSTALL_AFTER_DOWNLOAD, installAfterDownload)
        outState.putBoolean(KEY_RESUME_INSTALL, resumeInstall)
        super.onSaveInstanceState(outState)
    }

    private fun requestDownload(release: PhoneRelease) {
        installAfterDownload = true
        // A false result means no download started, so no install is queued.
        if (!updates.download(release)) installAfterDownload = false
    }

    private fun requestInstall(release: PhoneRelease) {
        // With permission, installs at once; without it, shows a dialog that opens this package's
        // unknown-sources settings.
        if (packageManager.canRequestPackageInstalls()) {
            updates.install(release)
            return
        }
        AlertDialog.Builder(this)
            .setTitle("允许安装更新")
            .setMessage("在 Android 设置中允许 Personal OS 安装应用，再返回确认更新。")
            .setNegativeButton("稍后", null)
            .setPositiveButton("去设置") { _, _ ->
                val settings = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.fromParts("package", packageName, null),
                )
                // Set before startActivity so onResume re-arms the install after returning; reset
                // if the settings screen cannot be opened.
                resumeInstall = true
                runCatching { startActivity(settings) }.onFailure {
                    resumeInstall = false
                    status.text = "无法打开安装权限设置"
                }
            }
            .show()
    }

    /**
     * Maps the current phase to status text, progress bar and button state, then, only when
     * resumed and focused, performs one-shot actions: launching a pending confirmation intent and
     * starting the queued install.
     */
    private fun render() {
        val state = updates.state
        val release = state.release
        val phase = state.phase
        val message = when (phase) {
            PhoneUpdates.Phase.IDLE -> "检查 App 版本"
            PhoneUpdates.Phase.CHECKING -> "正在检查更新"
            PhoneUpdates.Phase.CURRENT -> "已是最新版本"
            PhoneUpdates.Phase.AVAILABLE -> "发现新版本 ${release?.version.orEmpty()}"
            PhoneUpdates.Phase.DOWNLOADING -> "正在下载更新 ${state.progress}%"
            PhoneUpdates.Phase.READY -> "${release?.version.orEmpty()} 已下载，可以安装"
            PhoneUpdates.Phase.INSTALLING -> "请在 Android 安装页面确认更新"
        }
        // An error is appended on a second line below the phase message.
        status.text = state.error?.let { "$message\n$it" } ?: message
        progress.visibility = if (phase == PhoneUpdates.Phase.DOWNLOADING) View.VISIBLE else View.GONE
        progress.progress = state.progress
        updateButton.visibility = if (phase == PhoneUpdates.Phase.AVAILABLE || phase == PhoneUpdates.Phase.READY) {
            View.VISIBLE
        } else {
            View.GONE
        }
        updateButton.text = if (phase == PhoneUpdates.Phase.READY) "安装更新" else "更新"
        // Checking is disabled while the state reports busy.
        checkButton.isEnabled = !state.busy
        // Any error cancels the queued install, so a later READY installs only after a new tap.
        if (state.error != null) installAfterDownload = false
        if (!resumed || !hasWindowFocus()) return
        // If the confirmation intent cannot be started, PhoneUpdates is told through
        // confirmationFailed().
        updates.takeConfirmation()?.let { intent ->
            runCatching { startActivity(intent) }.onFailure { updates.confirmationFailed() }
        }
        if (installAfterDownload && phase == PhoneUpdates.Phase.READY && release != null) {
            // Cleared before requestInstall so that a render triggered by the install's own state
            // change does not install a second time.
            installAfterDownload = false
            requestInstall(release)
        }
    }

    companion object {
        private const val EXTRA_CODE = "update_version_code"
        private const val EXTRA_HASH = "update_hash"
        private const val KEY_INSTALL_AFTER_DOWNLOAD = "install_after_download"
        private const val KEY_RESUME_INSTALL = "resume_install"

        /**
         * Without a release the intent has no extras, so onCreate falls back to a check when
         * updates are idle.
         */
        internal fun intent(activity: Activity, release: PhoneRelease? = null): Intent =
            Intent(activity, AppUpdateActivity::class.java).apply {
                if (release != null) {
                    putExtra(EXTRA_CODE, release.code)
                        .putExtra(EXTRA_HASH, release.sha256)
                }
            }
    }
}
