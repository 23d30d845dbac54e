/*
 * Runs in-app self-update for the installed package: it asks a release feed for a newer build,
 * stages a checked APK under no-backup storage, and hands it to PackageInstaller for a
 * user-confirmed install. The check, download and install calls publish a State on the caller's
 * thread, then queue the feed, file and session work on one background thread, whose results come
 * back through app.mainExecutor into publish. Data moves from AVAILABLE to READY to INSTALLING;
 * install re-checks both feed and archive first. The session id is kept in preferences, so only
 * the newest session's result broadcast is accepted.
 */
package com.welrenor.mobile.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.core.PhoneRelease
import com.welrenor.mobile.core.PhoneReleaseFeed
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import java.util.concurrent.Executors

class PhoneUpdates(private val app: PhoneApp) {

    /**
     * CHECKING, DOWNLOADING and INSTALLING count as busy, which makes check and download return
     * without doing anything.
     */
    enum class Phase { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, READY, INSTALLING }

    /**
     * notice is set only by an automatic check that found a release; claimNotice reads it.
     */
    data class State(
        val phase: Phase = Phase.IDLE,
        val release: PhoneRelease? = null,
        val progress: Int = 0,
        val error: String? = null,
        val notice: Boolean = false,
    ) {
        val busy: Boolean get() = phase == Phase.CHECKING || phase == Phase.DOWNLOADING || phase == Phase.INSTALLING
    }

    /**
     * Readable by anyone, but replaced only through publish, which also notifies listeners.
     */
    var state = State()
        private set
    private val feed = PhoneReleaseFeed(app.http, "https://os.updates.example".toHttpUrl())
    /**
     * One thread runs every queued job in this class, so feed checks, downloads, installs and
     * staging cleanup never touch the updates directory at the same time.
     */
    private val io = Executors.newSingleThreadExecutor { Thread(it, "phone-update") }
    private val prefs = app.getSharedPreferences("phone-app-updates", Context.MODE_PRIVATE)
    private val directory = File(app.noBackupFilesDir, "updates")
    private val packages = app.packageManager
    private val installer = packages.packageInstaller
    /**
     * Signing certificates are needed so compatiblePackage can compare signers.
     */
    private val signingFlags = PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
    /**
     * A linked set keeps listeners in registration order and ignores a second registration of the
     * same lambda instance.
     */
    private val listeners = linkedSetOf<() -> Unit>()
    /**
     * Filled only by a STATUS_PENDING_USER_ACTION result and handed out once by takeConfirmation.
     */
    private var confirmation: Intent? = null

    fun observe(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeObserver(listener: () -> Unit) {
        listeners.remove(listener)
    }

    private fun publish(value: State) {
        state = value
        // Iterating a copy lets a listener register or remove listeners during notification.
        listeners.toList().forEach { it() }
    }

    private fun installed(): PackageInfo = packages.getPackageInfo(app.packageName, signingFlags)

    /**
     * An automatic check runs at most once per ISO calendar day and only with an active network;
     * the day is stored before the check, so a failed automatic check waits until the next day. A
     * manual check skips both gates.
     */
    fun check(manual: Boolean = false) {
        if (state.busy) {
            return
        }
        val today = LocalDate.now().toString()
        if (!manual) {
            if (prefs.getString(CHECKED_DAY, null) == today) {
                return
            }
            if (app.getSystemService(ConnectivityManager::class.java).activeNetwork == null) {
                return
            }
            prefs.edit().putString(CHECKED_DAY, today).apply()
        }
        // Kept so a failed check restores the earlier phase and release and only adds an error.
        val previous = state
        publish(State(Phase.CHECKING))
        io.execute {
            val result = runCatching {
                val current = installed()
                val release = feed.check(current.longVersionCode, app.packageName)
                if (release == null) {
                    // No newer release: every staged APK is deleted.
                    clearStagingExcept(null)
                    State(Phase.CURRENT)
                } else {
                    // A build already staged and verified goes straight to READY; otherwise
                    // AVAILABLE. Other staged APKs are removed either way.
                    val file = archive(release)
                    clearStagingExcept(file)
                    State(if (verified(release, file)) Phase.READY else Phase.AVAILABLE, release, notice = !manual)
                }
            }.getOrElse { error ->
                app.log.warn("phone update check failed", error)
                previous.copy(error = "暂时无法检查更新，请重试", notice = false)
            }
            app.mainExecutor.execute { publish(result) }
        }
    }

    /**
     * Returns a release at most once per day per release code, because the stored key is the day
     * joined to the code; the same code shows again on a later day.
     */
    fun claimNotice(): PhoneRelease? {
        val release = state.release ?: return null
        if (state.busy || !state.notice) {
            return null
        }
        val report = "${LocalDate.now()}:${release.code}"
        if (prefs.getString(SHOWN_RELEASE, null) == report) {
            return null
        }
        prefs.edit().putString(SHOWN_RELEASE, report).apply()
        return release
    }

    fun download(release: PhoneRelease): Boolean {
        // The release must be the one the current state offers; true only means the job was
        // queued.
        if (state.busy || state.release != release) {
            return false
        }
        publish(State(Phase.DOWNLOADING, release))
        io.execute {
            val target = archive(release)
            val result = runCatching {
                // Throws ReleaseChanged if the feed now reports a different release than the one
                // being downloaded.
                ensurePublished(release)
                if (!directory.isDirectory && !directory.mkdirs()) {
                    throw IllegalStateException("无法准备更新文件")
                }
                if (!verified(release, target)) {
                    // The download lands in a separate partial file and replaces the target only
                    // after compatiblePackage accepts it; the finally block deletes the partial on
                    // every path.
                    val partial = File(directory, "partial-${target.name}")
                    try {
                        feed.download(release, partial) { percent ->
                            app.mainExecutor.execute {
                                publish(State(Phase.DOWNLOADING, release, percent))
                            }
                        }
                        if (!compatiblePackage(release, partial)) {
                            throw IllegalStateException("更新包版本或签名不符")
                        }
                        // REPLACE_EXISTING overwrites a stale target that failed verification;
                        // both files sit in the same directory for the atomic move.
                        Files.move(
                            partial.toPath(),
                            target.toPath(),
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                    } finally {
                        partial.delete()
                    }
                }
                clearStagingExcept(target)
                State(Phase.READY, release)
            }.getOrElse { error ->
                app.log.warn("phone update download failed", error)
                downloadError(release, error)
            }
            app.mainExecutor.execute { publish(result) }
        }
        return true
    }

    fun install(release: PhoneRelease): Boolean {
        // Only a READY state for this release, and only when the app may request installs;
        // otherwise false with no state change.
        if (state.phase != Phase.READY || state.release != release || !packages.canRequestPackageInstalls()) {
            return false
        }
        publish(State(Phase.INSTALLING, release))
        io.execute {
            // -1 means no session was created, so the catch block knows whether to abandon one.
            var sessionId = -1
            try {
                ensurePublished(release)
                val apk = archive(release)
                // A bad archive is deleted and routed through downloadError back to AVAILABLE, so
                // the user downloads again.
                if (!verified(release, apk)) {
                    apk.delete()
                    throw InvalidArchive()
                }
                val previous = prefs.getInt(SESSION_ID, -1)
                if (previous >= 0) {
                    // commit is synchronous; if the write fails, check throws, and the catch block
                    // handles it like any other failure.
                    check(prefs.edit().remove(SESSION_ID).commit()) { "无法保存安装状态" }
                    runCatching { installer.abandonSession(previous) }
                }
                val parameters = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                ).apply {
                    setAppPackageName(app.packageName)
                    setSize(release.size)
                    // Forces the system confirmation page, which arrives as
                    // STATUS_PENDING_USER_ACTION in onInstallResult.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                }
                sessionId = installer.createSession(parameters)
                val callback = Intent(app, PhoneUpdateInstallReceiver::class.java).setAction(RESULT_ACTION)
                // Using the session id as request code gives each session its own PendingIntent;
                // it is mutable so the installer can add its status extras.
                val sender = PendingIntent.getBroadcast(
                    app,
                    sessionId,
                    callback,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                ).intentSender
                installer.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0, release.size).use { output ->
                        apk.inputStream().use { it.copyTo(output) }
                        session.fsync(output)
                    }
                    // The id is stored before commit, so the result broadcast, matched against
                    // this preference, cannot arrive before it exists.
                    check(prefs.edit().putInt(SESSION_ID, sessionId).commit()) { "无法保存安装状态" }
                    session.commit(sender)
                }
            } catch (error: Exception) {
                app.log.warn("phone update install failed", error)
                if (sessionId >= 0) {
                    runCatching { installer.abandonSession(sessionId) }
                }
                // The preference is cleared only if it still points at this failed session.
                if (prefs.getInt(SESSION_ID, -1) == sessionId) {
                    prefs.edit().remove(SESSION_ID).apply()
                }
                app.mainExecutor.execute {
                    // A changed release or a bad archive means downloading again; any other
                    // failure stays READY so install can simply be retried.
                    publish(
                        when (error) {
                            is ReleaseChanged, is InvalidArchive -> downloadError(release, error)
                            else -> State(Phase.READY, release, error = "无法打开安装，请重试")
                        },
                    )
                }
            }
        }
        return true
    }

    fun takeConfirmation(): Intent? {
        val intent = confirmation
        confirmation = null
        return intent
    }

    /**
     * Clears the stored session at once and abandons it on the background thread; the state falls
     * back to READY when a release is known, else IDLE.
     */
    fun confirmationFailed() {
        val sessionId = prefs.getInt(SESSION_ID, -1)
        prefs.edit().remove(SESSION_ID).apply()
        if (sessionId >= 0) {
            io.execute { runCatching { installer.abandonSession(sessionId) } }
        }
        publish(State(if (state.release == null) Phase.IDLE else Phase.READY, state.release, error = "无法打开系统安装页"))
    }

    fun onInstallResult(intent: Intent) {
        if (intent.action != RESULT_ACTION) {
            return
        }
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // Broadcasts for unknown or older sessions are ignored.
        if (sessionId < 0 || sessionId != prefs.getInt(SESSION_ID, -1)) {
            return
        }
        // A missing status extra is treated as failure.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                if (confirmation == null) {
                    confirmationFailed()
                } else {
                    // The phase stays INSTALLING while the user sees the system prompt.
                    publish(state.copy(phase = Phase.INSTALLING))
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                prefs.edit().remove(SESSION_ID).apply()
                confirmation = null
                // After success, staged files are deleted off the main thread.
                io.execute { clearStagingExcept(null) }
                publish(State(Phase.CURRENT))
            }
            else -> {
                prefs.edit().remove(SESSION_ID).apply()
                confirmation = null
                publish(State(if (state.release == null) Phase.IDLE else Phase.READY, state.release, error = "安装未完成，可以重试"))
            }
        }
    }

    private fun ensurePublished(release: PhoneRelease) {
        // The fresh feed answer is compared to the given release by equality.
        if (feed.check(installed().longVersionCode, app.packageName) != release) {
            throw ReleaseChanged()
        }
    }

    /**
     * ReleaseChanged resets to an empty IDLE state; any other error returns to AVAILABLE for the
     * same release.
     */
    private fun downloadError(release: PhoneRelease, error: Throwable) = if (error is ReleaseChanged) {
        State(error = "发布版本已变更，请重新检查")
    } else {
        State(Phase.AVAILABLE, release, error = "更新包下载或校验失败，请重试")
    }

    private fun archive(release: PhoneRelease) = File(directory, "${release.code}-${release.sha256}.apk")

    /**
     * Needs both the feed's match on the file and the package checks below.
     */
    private fun verified(release: PhoneRelease, apk: File) =
        feed.matches(release, apk) && compatiblePackage(release, apk)

    // Accepts only a newer build of this package, installable here and signed like the installed app.
    private fun compatiblePackage(release: PhoneRelease, apk: File): Boolean {
        val archive = packages.getPackageArchiveInfo(apk.absolutePath, signingFlags) ?: return false
        if (archive.packageName != app.packageName ||
            archive.longVersionCode != release.code ||
            archive.versionName != release.version
        ) {
            return false
        }
        // A missing applicationInfo becomes Int.MAX_VALUE, so the archive is rejected.
        val requiredSdk = archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE
        if (requiredSdk > Build.VERSION.SDK_INT) {
            return false
        }
        val current = installed()
        val currentSigners = current.signingInfo?.apkContentsSigners?.toSet().orEmpty()
        // The release must be newer than the installed version, and an installed app with no
        // readable signers rejects every archive.
        if (release.code <= current.longVersionCode || currentSigners.isEmpty()) {
            return false
        }
        // The certificate sets must be equal; a null archive set never equals the non-empty
        // installed set.
        return archive.signingInfo?.apkContentsSigners?.toSet() == currentSigners
    }

    private fun clearStagingExcept(keep: File?) {
        // Partial files also end in .apk, so they are removed too; listFiles returns null for a
        // missing directory, which makes this a no-op.
        directory.listFiles()?.filter { it != keep && it.name.endsWith(".apk") }?.forEach { it.delete() }
    }

    private class ReleaseChanged : IllegalStateException()

    private class InvalidArchive : IllegalStateException()

    private companion object {
        const val SESSION_ID = "install_session_id"
        const val RESULT_ACTION = "com.welrenor.mobile.UPDATE_INSTALL_RESULT"
        private const val CHECKED_DAY = "checked_day"
        private const val SHOWN_RELEASE = "shown_release"
    }
}
