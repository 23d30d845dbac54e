/*
 * Lets the signed-in user view and change how their calendar is connected: a mode, a primary
 * phone, Google Calendar and Gmail authorization, and the native calendars on that phone.
 * `refresh` reads settings, devices and Google connector state on a single background thread into
 * a `Snapshot`. It then either resets the draft selection (`mode`, `phoneId`) to the snapshot or
 * recomputes `edited`, and `render` rebuilds the screen from snapshot plus draft. Server calls
 * check the account captured in `onCreate` against the config store, and results arriving after an
 * account switch finish the screen instead. Most actions need a loaded snapshot and are gated by
 * the `busy`, `loading`, `syncing` and `stale` flags.
 */
package com.welrenor.mobile.calendar

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import com.welrenor.mobile.PhoneApp
import com.welrenor.shared.AccountClient
import com.welrenor.shared.AccountException
import com.welrenor.shared.ServerConfig
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** User-facing surface for the server and native calendar topologies. */
class CalendarConnectionActivity : Activity() {
    /**
     * Lazy, so the lookup runs on first use inside `onCreate` rather than at construction.
     */
    private val app by lazy { PhoneApp.of(this) }
    /**
     * One worker thread, so server requests run one at a time in submission order; it is shut down
     * in `onDestroy`, after which `run` can no longer submit work.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var screen: CalendarSettingsLayout
    /**
     * `owner` and `session` identify the account this screen was opened for; `isCurrent` compares
     * them with the store on every call and delivery.
     */
    private lateinit var owner: String
    private var session: ServerConfig? = null
    /**
     * The last successful server read; null until the first load succeeds, and most actions return
     * early while it is null.
     */
    private var snapshot: Snapshot? = null

    /**
     * `mode` and `phoneId` form the unsaved draft; `edited` records whether it differs from
     * `snapshot.settings`.
     */
    private lateinit var mode: CalendarMode
    private var phoneId: Long? = null
    private var edited = false
    /**
     * True when the latest refresh failed while an older snapshot is still shown; it blocks saving
     * and native calendar actions.
     */
    private var stale = false
    /**
     * True while a PUT save is in flight; it blocks refreshes, mode changes, pickers and the
     * discard prompt.
     */
    private var busy = false
    private var loading = false
    /**
     * A native sync started by `manualRefresh`; the spinner stays on until both `loading` and
     * `syncing` are false.
     */
    private var syncing = false
    /**
     * Set when a permission result arrives before any snapshot exists, so the permission flow
     * resumes after the first load.
     */
    private var openWhenLoaded = false
    /**
     * Mode at the time calendar permission was requested; saved in the bundle so the flow can
     * resume after the activity is recreated.
     */
    private var permissionMode: CalendarMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "日历与邮件"
        mode = CalendarMode.GOOGLE
        // Same lock as `isCurrent`, so partition and config are read from one consistent store
        // state.
        synchronized(app.configStore) {
            owner = app.configStore.partition()
            session = app.configStore.load()
        }
        // The draft is restored only when the bundle belongs to the same owner; a null bundle
        // gives null, which never equals `owner`.
        if (savedInstanceState?.getString("owner") == owner) {
            edited = savedInstanceState.getBoolean("edited")
            mode = CalendarMode.from(savedInstanceState.getString("mode"))
            // A stored 0 means no phone, because `onSaveInstanceState` writes 0 for null.
            phoneId = savedInstanceState.getLong("phone").takeIf { it > 0L }
            permissionMode = savedInstanceState.getString("permissionMode")?.let(CalendarMode::from)
        }
        screen = CalendarSettingsLayout(this, ::leave, ::manualRefresh, ::save)
        screen.onMode = ::selectMode
        // API 33+ back dispatch; `onBackPressed` routes older versions through the same `leave`.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, ::leave
        )
    }

    override fun onResume() {
        super.onResume()
        // Rechecks the account each time the screen returns, for example from the browser opened
        // by `authorize`, and reloads so connector state is current.
        if (!isCurrent()) finish() else refresh()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString("owner", owner)
        out.putBoolean("edited", edited)
        out.putString("mode", mode.key)
        out.putLong("phone", phoneId ?: 0L)
        out.putString("permissionMode", permissionMode?.key)
    }

    override fun onDestroy() {
        io.shutdown()
        super.onDestroy()
    }

    @Deprecated("For Android versions using the legacy back dispatcher")
    override fun onBackPressed() = leave()

    internal fun leave() {
        // Nothing to lose, or a save is already running: close without asking.
        if (!edited || busy) return finish()
        AlertDialog.Builder(this).setTitle("放弃未保存的更改？")
            .setNegativeButton("继续编辑", null)
            .setPositiveButton("放弃更改") { _, _ -> finish() }.show()
    }

    /**
     * Any change in partition or in the stored `ServerConfig` (by its equality, including sign-out
     * to null) makes this false.
     */
    private fun isCurrent() = synchronized(app.configStore) {
        owner == app.configStore.partition() && session == app.configStore.load()
    }

    /**
     * Blocking; only called inside `run` tasks. `error()` throws `IllegalStateException`, whose
     * message `errorText` shows to the user as is.
     */
    private fun call(method: String, path: String, body: JSONObject? = null): String {
        val config = session ?: error("请先登录账号")
        if (!isCurrent()) error("账号已切换")
        return AccountClient(app.http, config.baseUrl).call(method, "/api/v1$path", body, config.token)
    }

    /** Runs [task] off the main thread and delivers its outcome only while this account is still active. */
    private fun <T> run(
        task: () -> T,
        failed: (Throwable) -> Unit = ::notifyFailure,
        done: (T) -> Unit,
    ) {
        io.execute {
            // `runCatching` turns any exception from the task into a failure value, which `failed`
            // receives on the UI thread.
            val result = runCatching(task)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // An account switch closes the screen rather than showing one account's data to
                // another.
                if (!isCurrent()) return@runOnUiThread finish()
                result.fold(done, failed)
            }
        }
    }

    /**
     * Server and precondition errors carry their own message; network failures get a generic
     * connectivity hint.
     */
    private fun errorText(error: Throwable) = when (error) {
        is AccountException, is IllegalStateException -> error.message ?: "请重试"
        is IOException -> "请检查网络连接后重试"
        else -> "请稍后重试"
    }

    private fun notice(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    private fun notifyFailure(error: Throwable) = notice(errorText(error))

    /**
     * `isNull` is true for a missing key as well as JSON null, so missing, null and blank all map
     * to null.
     */
    private fun JSONObject.stringOrNull(name: String) =
        if (isNull(name)) null else optString(name).takeIf(String::isNotBlank)

    internal fun refresh() {
        // No overlapping loads, and no reload during a save, so an in-flight read cannot overwrite
        // the saved result.
        if (loading || busy) return
        loading = true
        screen.refreshing(true)
        // Only the first load shows a status placeholder; later reloads keep the current content
        // visible.
        if (snapshot == null) screen.status("正在读取设置…")
        run({
            // Settings are mandatory and a failure fails the whole load; devices and Google state
            // each fall back to null and show a retry row instead.
            val settings = JSONObject(call("GET", "/me/calendar-connection"))
            val google = runCatching { JSONObject(call("GET", "/connectors/google/account")) }.getOrNull()
            val phones = runCatching {
                val array = JSONArray(call("GET", "/devices"))
                buildList {
                    for (index in 0 until array.length()) {
                        val device = array.getJSONObject(index)
                        // Keeps only devices whose kind is "phone" (case-insensitive) and whose
                        // `revoked_at` is null or missing.
                        if (!device.optString("kind").equals("phone", true) || !device.isNull("revoked_at")) continue
                        add(Phone(device.getLong("id"), device.stringOrNull("name") ?: "手机 ${device.getLong("id")}"))
                    }
                }
            }.getOrNull()
            Snapshot(settings, phones, google)
        }, { error ->
            loading = false
            // Keeps the spinner on if a native sync from `manualRefresh` is still running.
            screen.refreshing(syncing)
            stale = true
            // Without earlier data, show an error status with retry; otherwise keep the old
            // snapshot and mark it stale.
            if (snapshot == null) {
                screen.status("设置加载失败，${errorText(error)}") { refresh() }
            } else {
                render()
            }
        }) { loaded ->
            loading = false
            screen.refreshing(syncing)
            stale = false
            snapshot = loaded
            // Fresh data replaces the draft only if the user has not edited it; otherwise `edited`
            // is recomputed and may clear if the server now matches the draft.
            if (!edited) resetDraft(loaded) else selectionChanged()
            render()
            if (openWhenLoaded) {
                openWhenLoaded = false
                resumePermission()
            }
        }
    }

    /**
     * Prefers the saved `phone_id` if it is still listed, then this device, then the first phone.
     * Example: saved 0 gives null, list [5, 7] and device 7 give 7. If the device list failed, the
     * saved id is returned unchecked.
     */
    private fun defaultPhone(data: Snapshot): Long? {
        val server = data.settings.optLong("phone_id").takeIf { it > 0L }
        val phones = data.phones ?: return server
        return (phones.firstOrNull { it.id == server }
            ?: phones.firstOrNull { it.id == app.configStore.deviceId() }
            ?: phones.firstOrNull())?.id
    }

    private fun resetDraft(data: Snapshot) {
        mode = CalendarMode.from(data.settings.optString("mode"))
        phoneId = defaultPhone(data)
        edited = false
    }

    private fun selectionChanged() {
        val data = snapshot ?: return
        // Phone choice only counts outside GOOGLE mode. Example: saved mode local with default
        // phone 5, draft LOCAL with phone 7, gives edited = true.
        edited = mode.key != data.settings.optString("mode") ||
            (mode != CalendarMode.GOOGLE && phoneId != defaultPhone(data))
    }

    private fun selectMode(next: CalendarMode) {
        if (next == mode || busy) return
        mode = next
        selectionChanged()
        render(animate = true)
    }

    private fun render(animate: Boolean = false) {
        val data = snapshot ?: return
        val phones = data.phones
        val phone = phones?.firstOrNull { it.id == phoneId }
        // Non-Google modes need the draft phone to be in the loaded list, so they cannot be
        // confirmed when the device list failed.
        val valid = mode == CalendarMode.GOOGLE || phone != null
        // `optBoolean` defaults to false, so a loaded account with a false or missing `calendar`
        // flag counts as needing Google; a null account does not.
        val needsGoogle = data.google?.optBoolean("calendar") == false
        screen.display(mode, needsGoogle, valid && !stale, edited, busy, animate)
        if (stale) {
            screen.row(screen.group("连接状态"), "alert", "未能刷新设置", "当前显示上次读取的内容", "重试") { refresh() }
        }
        // Only modes that use a phone get the phone section.
        if (mode != CalendarMode.GOOGLE) renderPhone(data, phone)
        renderGoogle(data.google)
    }

    private fun renderPhone(data: Snapshot, phone: Phone?) {
        val group = screen.group("手机日历")
        val settings = data.settings
        val phones = data.phones
        if (phones == null) {
            screen.row(group, "phone", "主手机", "手机列表加载失败", "重试") { refresh() }
            return
        }
        if (phones.isEmpty()) {
            screen.row(group, "phone", "主手机", "先在「我的设备」绑定一部手机")
            return
        }
        val current = phone != null && phone.id == app.configStore.deviceId()
        screen.row(
            group, "phone", "主手机",
            phone?.run { name + if (current) " · 本机" else "" } ?: "请选择",
        ) { if (!busy) pickPhone(phones) }
        // Native calendar setup is offered only once the draft mode and phone match what the
        // server has saved; otherwise the row asks the user to save first.
        val savedHasPhone = mode.key == settings.optString("mode") &&
            phone != null && phone.id == settings.optLong("phone_id")
        if (!savedHasPhone) {
            screen.row(group, "calendar", "系统日历", "保存设置后，可在主手机上授权日历")
            return
        }
        // Permission and calendar choice can only be handled on the selected phone itself.
        if (current) {
            val permitted = SystemCalendars(this, owner).permitted()
            val chosen = settings.optJSONArray("calendars")?.length() ?: 0
            val detail = when {
                !permitted -> "需要系统日历读写权限"
                mode == CalendarMode.BOTH -> "Google 日历会自动同步到这部手机"
                chosen == 0 -> "选择助手可以读取或写入的日历"
                else -> "已选择 $chosen 本日历"
            }
            // No permission leads to authorize, LOCAL leads to choosing calendars, and BOTH gets
            // no action once permitted.
            val action = if (!permitted) "授权" else if (mode == CalendarMode.LOCAL) "选择" else null
            screen.row(
                group, "calendar", "系统日历", detail, action,
                action = if (action == null) null else ::openSystem,
            )
        } else {
            screen.row(group, "calendar", "系统日历", "请在主手机上设置日历权限")
        }
        // A server-reported `error` switches icon and title. The detail joins the error and the
        // formatted last upload, falling back to a waiting text when both are absent, and
        // `pending` > 0 shows a count.
        val pending = settings.optLong("pending")
        val error = settings.stringOrNull("error")
        val uploaded = settings.stringOrNull("last_upload")?.let(::syncTime)
        screen.row(
            group,
            if (error == null) "clock" else "alert",
            if (error == null) "同步状态" else "同步需要处理",
            listOfNotNull(error, uploaded?.let { "上次同步 $it" }).joinToString(" · ").ifBlank { "等待主手机完成首次同步" },
            if (pending > 0L) "$pending 项待写入" else null,
        )
    }

    /**
     * Formats an ISO-8601 instant in the device zone: today or yesterday with time only, the same
     * year without the year, otherwise the full date. Example: yesterday 21:05 uses the "yesterday
     * HH:mm" pattern. Unparseable input gives null, so the last-sync part is omitted.
     */
    private fun syncTime(raw: String) = runCatching {
        val time = Instant.parse(raw).atZone(ZoneId.systemDefault())
        val today = LocalDate.now(time.zone)
        val day = time.toLocalDate()
        val pattern = when {
            day == today -> "今天 HH:mm"
            day == today.minusDays(1) -> "昨天 HH:mm"
            time.year == today.year -> "M月d日 HH:mm"
            else -> "yyyy年M月d日 HH:mm"
        }
        time.format(DateTimeFormatter.ofPattern(pattern))
    }.getOrNull()

    private fun pickPhone(phones: List<Phone>) {
        val device = app.configStore.deviceId()
        val names = phones.map { it.name + if (it.id == device) " · 本机" else "" }.toTypedArray()
        // -1 when the draft phone is absent, which leaves no item checked.
        val selected = phones.indexOfFirst { it.id == phoneId }
        AlertDialog.Builder(this).setTitle("选择主手机")
            .setSingleChoiceItems(names, selected) { dialog, index ->
                phoneId = phones[index].id
                selectionChanged()
                render()
                dialog.dismiss()
            }.setNegativeButton("取消", null).show()
    }

    private fun renderGoogle(account: JSONObject?) {
        // The group-level disconnect action appears only when at least one capability is
        // connected.
        val connected = account != null && (account.optBoolean("calendar") || account.optBoolean("gmail"))
        val group = screen.group("Google 服务", if (connected) ::disconnect else null)
        if (account == null) {
            screen.row(group, "alert", "服务状态加载失败", value = "重试") { refresh() }
            return
        }
        val email = account.stringOrNull("email")
        // The Google Calendar row is hidden in LOCAL mode; the Gmail row always shows.
        if (mode != CalendarMode.LOCAL) {
            renderCapability(account, group, email, "calendar", "Google 日历", "calendar")
        }
        renderCapability(account, group, email, "gmail", "Gmail", "mail")
    }

    private fun renderCapability(
        account: JSONObject,
        group: LinearLayout,
        email: String?,
        capability: String,
        label: String,
        icon: String,
    ) {
        val connected = account.optBoolean(capability)
        screen.row(
            group, icon, label,
            if (connected) email else null,
            if (connected) "已连接" else "连接",
            connected,
        ) {
            if (busy) return@row
            // An unconnected capability starts authorization; a connected one shows the account
            // and offers reauthorization.
            if (!connected) authorize(capability) else {
                AlertDialog.Builder(this).setTitle(label).setMessage(email ?: "已连接 Google 账号")
                    .setNegativeButton("完成", null)
                    .setPositiveButton("重新授权") { _, _ -> authorize(capability) }.show()
            }
        }
    }

    /**
     * Needs fresh, loaded data; in non-Google modes it silently does nothing if the chosen phone
     * is not in the list.
     */
    internal fun save() {
        val data = snapshot ?: return
        if (busy || stale) return
        val body = JSONObject().put("mode", mode.key)
        if (mode != CalendarMode.GOOGLE) {
            val phone = data.phones?.firstOrNull { it.id == phoneId } ?: return
            body.put("phone_id", phone.id)
        }
        saveSettings("/me/calendar-connection", body)
    }

    /**
     * Shared by the mode save and the calendar-role save. `busy` is rendered first so controls
     * disable; on success the server's response becomes the new settings, the draft resets to it
     * (`edited` false) and a phone sync is requested.
     */
    private fun saveSettings(path: String, body: JSONObject) {
        if (busy) return
        busy = true
        render()
        run({ JSONObject(call("PUT", path, body)) }, {
            busy = false
            render()
            notifyFailure(it)
        }) { saved ->
            busy = false
            val fresh = snapshot?.copy(settings = saved) ?: return@run
            snapshot = fresh
            resetDraft(fresh)
            app.calendarSync.request()
            render()
            screen.saved()
        }
    }

    private fun authorize(capability: String) {
        // The server supplies the authorization URL; it is opened only if it is https on
        // accounts.google.com, and the result is picked up by the `onResume` refresh.
        run({ JSONObject(call("POST", "/connectors/google/authorize?capability=$capability")).getString("url") }) { url ->
            val uri = Uri.parse(url)
            if (uri.scheme != "https" || uri.host != "accounts.google.com") {
                notice("授权地址无效，请重试")
                return@run
            }
            // `startActivity` throws when no app handles the intent, and that becomes a notice
            // here.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                .onFailure { notice("无法打开浏览器") }
        }
    }

    internal fun disconnect() {
        if (busy) return
        AlertDialog.Builder(this).setTitle("断开 Google 连接？")
            .setMessage("此账号的 Google 日历和 Gmail 都会断开，使用这些服务的助手将停止同步。")
            .setNegativeButton("保留连接", null)
            .setPositiveButton("断开连接") { _, _ ->
                run({ call("DELETE", "/connectors/google/account") }) { refresh() }
            }.show()
    }

    internal fun manualRefresh() {
        // Decides from the saved settings, not the draft: if the saved phone is this device in a
        // non-google mode, it runs a native sync first and reloads afterwards; otherwise it only
        // reloads.
        if (busy || loading || syncing) return
        val saved = snapshot?.settings
        val savedOnThisPhone = saved != null &&
            saved.optString("mode") != "google" &&
            saved.optLong("phone_id") == app.configStore.deviceId()
        if (!savedOnThisPhone) return refresh()
        syncing = true
        screen.refreshing(true)
        app.calendarSync.runAsync { _ ->
            syncing = false
            // The sync callback can arrive after the screen closed or the account changed; only
            // then does it skip reloading.
            if (!isFinishing && !isDestroyed && isCurrent()) {
                screen.refreshing(loading)
                refresh()
            }
        }
    }

    /**
     * Native calendar actions need all of these: an idle, fresh, same-account screen, a non-Google
     * draft equal to the saved mode, and both draft and saved phone being this device. It is
     * rechecked after each async step because state can change meanwhile.
     */
    private fun appliedHere(): Boolean {
        val data = snapshot ?: return false
        val settings = data.settings
        val device = app.configStore.deviceId() ?: return false
        return !busy && !stale && isCurrent() && mode != CalendarMode.GOOGLE &&
            mode.key == settings.optString("mode") && phoneId == device &&
            settings.optLong("phone_id") == device
    }

    internal fun openSystem() {
        if (!appliedHere()) return
        val provider = SystemCalendars(this, owner)
        // Before the first request Android reports no rationale either, so the `askedForCalendar`
        // flag separates "never asked" from "denied permanently", and only the latter is sent to
        // app settings.
        if (!provider.permitted()) {
            val permissions = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
            val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            val preferences = getPreferences(MODE_PRIVATE)
            if (preferences.getBoolean("askedForCalendar", false) &&
                missing.none { shouldShowRequestPermissionRationale(it) }
            ) {
                AlertDialog.Builder(this).setTitle("开启日历权限")
                    .setMessage("在系统设置的「权限」中允许访问日历。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("打开设置") { _, _ ->
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                    }.show()
                return
            }
            preferences.edit().putBoolean("askedForCalendar", true).apply()
            // Lets `resumePermission` drop the result if the mode changed while the system dialog
            // was open.
            permissionMode = mode
            requestPermissions(missing.toTypedArray(), 701)
            return
        }
        // Once permitted: BOTH triggers a sync and reload, while LOCAL requests a sync and lists
        // calendars off the main thread, showing the chooser only if still applicable.
        app.calendarSync.observe()
        if (mode == CalendarMode.BOTH) {
            manualRefresh()
            render()
        } else {
            app.calendarSync.request()
            run({ provider.selectable() }) { calendars ->
                if (appliedHere() && mode == CalendarMode.LOCAL) chooseCalendars(calendars)
            }
        }
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, results: IntArray) {
        super.onRequestPermissionsResult(code, permissions, results)
        if (code != 701) return
        // After recreation the result can precede the first load, so the follow-up waits for
        // `refresh`.
        if (snapshot == null) openWhenLoaded = true else resumePermission()
    }

    private fun resumePermission() {
        val requested = permissionMode
        // Cleared first so each permission result is handled at most once.
        permissionMode = null
        if (mode != requested || !appliedHere()) return
        if (SystemCalendars(this, owner).permitted()) {
            // Permission is now granted, so `openSystem` continues past the request to observing
            // and choosing calendars.
            openSystem()
        } else {
            notice("需要日历读写权限，可在系统设置中开启")
            render()
        }
    }

    private fun chooseCalendars(calendars: List<NativeCalendar>) {
        val selected = snapshot?.settings?.optJSONArray("calendars") ?: JSONArray()
        // The "none found" dialog appears only when the device has no calendars and nothing is
        // saved either.
        if (calendars.isEmpty() && selected.length() == 0) {
            AlertDialog.Builder(this).setTitle("未找到系统日历")
                .setMessage("请先在手机的日历应用中添加一本日历，再回来选择。")
                .setPositiveButton("知道了", null).show()
            return
        }
        // Saved ids are matched to `NativeCalendar.key` by the segment after the last ':'.
        val selectedKeys = (0 until selected.length())
            .map { selected.getJSONObject(it).getString("id").substringAfterLast(':') }.toSet()
        // The listener updates this array, and the positive button reads it, so the confirm sees
        // the final checks.
        val checked = calendars.map { it.key in selectedKeys }.toBooleanArray()
        AlertDialog.Builder(this).setTitle("选择系统日历")
            .setMultiChoiceItems(
                calendars.map { it.name + if (it.writable) "" else "（只读）" }.toTypedArray(), checked,
            ) { _, index, value -> checked[index] = value }
            .setNegativeButton("取消", null)
            .setPositiveButton("设置用途") { _, _ ->
                chooseRoles(calendars.filterIndexed { index, _ -> checked[index] })
            }.show()
    }

    private fun chooseRoles(chosen: List<NativeCalendar>) {
        val settings = snapshot?.settings ?: return
        // Only writable calendars among those checked can take a role; saved roles pointing
        // elsewhere fall back to null.
        val writable = chosen.filter { it.writable }
        var plan = previous(writable, settings, "local_plan")
        var actual = previous(writable, settings, "local_actual")
        val panel = screen.dialogBody()

        // Rebuilt after every assignment so the titles and the mutual exclusion reflect the latest
        // `plan` and `actual`.
        fun bindRoles() {
            panel.removeAllViews()
            fun assignment(label: String, current: String?, other: String?, assign: (String?) -> Unit) {
                val title = writable.firstOrNull { it.key == current }?.name ?: "稍后配置"
                screen.row(panel, "calendar", label, title) {
                    // Each role excludes the calendar held by the other, plus a null "later"
                    // entry. Example: writable A and B with plan A, so actual offers later and B.
                    val choices = listOf<NativeCalendar?>(null) + writable.filter { it.key != other }
                    val names = choices.map { it?.name ?: "稍后配置" }.toTypedArray()
                    val checked = choices.indexOfFirst { it?.key == current }
                    AlertDialog.Builder(this).setTitle(label)
                        .setSingleChoiceItems(names, checked) { dialog, index ->
                            assign(choices[index]?.key)
                            dialog.dismiss()
                            bindRoles()
                        }.setNegativeButton("取消", null).show()
                }
            }
            assignment("计划日历", plan, actual) { plan = it }
            assignment("实际日历", actual, plan) { actual = it }
        }
        bindRoles()

        val scroll = ScrollView(this).apply { addView(panel) }
        AlertDialog.Builder(this).setTitle("日历用途").setView(scroll)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                if (!appliedHere() || mode != CalendarMode.LOCAL) return@setPositiveButton
                val body = JSONObject()
                    .put("calendars", JSONArray(chosen.map {
                        JSONObject().put("key", it.key).put("name", it.name)
                            .put("zone", it.zone).put("writable", it.writable)
                    }))
                    .put("plan", plan ?: "")
                    .put("actual", actual ?: "")
                saveSettings("/schedule/phone/selection", body)
            }.show()
    }

    private fun previous(writable: List<NativeCalendar>, settings: JSONObject, key: String) =
        writable.firstOrNull { it.key == settings.optString(key).substringAfterLast(':') }?.key

    private data class Phone(val id: Long, val name: String)
    /**
     * `phones` null means the device list failed, `google` null means the connector read failed;
     * `settings` is always present.
     */
    private data class Snapshot(val settings: JSONObject, val phones: List<Phone>?, val google: JSONObject?)
}
