/*
 * Polls an agent server every two seconds for pending questions and approvals and shows each one
 * as an ongoing live card, plus one alerting attention notification per control when the attention
 * ledger allows it. When a control leaves the inbox, its card is withdrawn, and a question that
 * timed out becomes a missed-question notice. start creates the channels and schedules refresh on
 * one poller thread. answer and answerQuestion post replies and then drop the matching cards. The
 * `shown` map is shared by polling and replies under this object's lock. Account fingerprints in
 * extras and intents tie every notification to one server configuration.
 */
package com.welrenor.mobile.island

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.R
import com.welrenor.mobile.core.AgentAttentionLedger
import com.welrenor.mobile.ui.AgentReplyActivity
import com.welrenor.mobile.ui.MainActivity
import com.welrenor.mobile.ui.SettingsActivity
import com.welrenor.shared.ServerConfig
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Every notification posted here uses a tag and one of two ids. For a control, the tag is its id,
 * so each control has at most one live card under ID and one attention or missed notice under
 * ATTENTION_ID.
 */
class AgentControlNotifications(private val app: PhoneApp) {
    private val manager = app.getSystemService(NotificationManager::class.java)
    /**
     * Redirects and silent retries are off, and a whole call is capped at 8 seconds, so a poll or
     * reply fails quickly rather than being resent.
     */
    private val client = app.http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()
    /**
     * One thread, so replies from notification buttons run off the caller's thread, one at a time,
     * in the order they arrive.
     */
    private val actions = Executors.newSingleThreadExecutor { Thread(it, "agent-control-reply") }
    /**
     * Maps a control id to the item text last posted for it, in insertion order. After a restart,
     * a value may be a stub holding only the kind, which never matches a real item and so forces a
     * repost.
     */
    private val shown = linkedMapOf<String, String>()
    private val attentionPreferences = app.getSharedPreferences(
        "agent_attention_delivery",
        Context.MODE_PRIVATE,
    )
    /**
     * The ledger is seeded from every Long-valued preference entry; entries of any other type are
     * skipped.
     */
    private val attentionLedger = AgentAttentionLedger(
        attentionPreferences.all.mapNotNull { (key, value) -> (value as? Long)?.let { key to it } }.toMap(),
    )
    private var poller: ScheduledExecutorService? = null
    /**
     * Volatile because refresh reads it on the poller thread without taking the lock.
     */
    @Volatile private var running = false
    /**
     * Fingerprint of the config the last refresh saw. Null at first and after
     * configurationChanged, so the next refresh treats the account as new.
     */
    private var identity: String? = null
    /**
     * Last warning logged. An identical warning is suppressed until a successful refresh resets
     * this to null.
     */
    private var lastIssue: String? = null

    /**
     * Idempotent. The first refresh runs at once, and each later one starts 2 s after the previous
     * one ends, so slow polls never overlap.
     */
    @Synchronized fun start() {
        if (running) return
        running = true
        // Channels exist before the first poll, so channelEnabled does not read a missing channel
        // as blocked.
        createChannels()
        poller = Executors.newSingleThreadScheduledExecutor { Thread(it, "agent-control-inbox") }.apply {
            scheduleWithFixedDelay({ refresh() }, 0, 2, TimeUnit.SECONDS)
        }
    }

    /**
     * The live and attention channels take their importance and sound from the legacy channel when
     * it still exists. The missed channel is always silent and low importance.
     */
    internal fun createChannels() {
        manager.createNotificationChannels(
            controlChannels(manager.getNotificationChannel(LEGACY_CHANNEL)),
        )
        manager.createNotificationChannel(
            NotificationChannel(MISSED_CHANNEL, "错过的助手询问", NotificationManager.IMPORTANCE_LOW).apply {
                description = "保留已超时询问，点开回原对话查看"
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            },
        )
    }

    /**
     * Live cards are cancelled, but attention notifications stay, so a later start can rebuild
     * `shown` from their extras.
     */
    @Synchronized fun stop() {
        // Cleared before shutdownNow interrupts the poller, so an in-flight refresh drops its
        // result at its next running check.
        running = false
        poller?.shutdownNow()
        poller = null
        clear(keepAttention = true)
    }

    /**
     * Beyond the tracked cards, this cancels every posted notification with either id, including
     * missed notices, restored cards and the test notification, since the filter looks only at the
     * id.
     */
    @Synchronized fun configurationChanged() {
        clear()
        manager.activeNotifications
            .filter { it.id in setOf(ID, ATTENTION_ID) }
            .forEach { manager.cancel(it.tag, it.id) }
        identity = null
    }

    /**
     * Cancels by tag for each tracked control, then resets the island with 0, the same value
     * refresh passes when no live card has time left.
     */
    @Synchronized private fun clear(keepAttention: Boolean = false) {
        shown.keys.forEach {
            manager.cancel(it, ID)
            if (!keepAttention) manager.cancel(it, ATTENTION_ID)
        }
        shown.clear()
        app.stateIsland.prioritizeControl(0)
    }

    private fun cancelControl(tag: String) {
        manager.cancel(tag, ID)
        manager.cancel(tag, ATTENTION_ID)
    }

    /**
     * A channel that does not exist counts as IMPORTANCE_NONE, so it reads as disabled just like a
     * channel the user blocked.
     */
    private fun channelEnabled(channel: String): Boolean =
        (manager.getNotificationChannel(channel)?.importance ?: NotificationManager.IMPORTANCE_NONE) >
            NotificationManager.IMPORTANCE_NONE

    private fun issue(message: String) {
        if (lastIssue != message) {
            app.log.warn(message)
            lastIssue = message
        }
    }

    /**
     * Runs in order: detect an account switch, re-adopt pending controls, check permissions, fetch
     * /controls, post or update cards, then retire controls the server no longer lists. Each stage
     * after a network call rechecks that the service is running and the config is unchanged.
     */
    fun refresh() {
        if (!running) return
        try {
            val config = app.configStore.load()
            // Null when there is no config; the switch to null then clears every tracked card.
            val account = config?.let(::fingerprint)
            synchronized(this) {
                if (identity != account) {
                    clear()
                    identity = account
                    // Notifications whose account extra differs are cancelled, including those
                    // with no account extra at all, such as the test notification.
                    manager.activeNotifications.filter {
                        it.id in setOf(ID, ATTENTION_ID) &&
                            it.notification.extras.getString(EXTRA_ACCOUNT) != account
                    }.forEach { manager.cancel(it.tag, it.id) }
                }
                // Controls still pending in attention notifications are tracked again after a restart.
                // One whose live card is gone, as stop cancels it, is tracked by its kind alone, so
                // the next poll posts the card again.
                val active = manager.activeNotifications
                // Tags of the live cards still posted; used to choose between the full pending
                // item and a kind-only stub.
                val live = active.filter { it.id == ID }.map { it.tag }.toSet()
                active.filter {
                    it.id == ATTENTION_ID && it.notification.extras.getString(EXTRA_ACCOUNT) == account
                }.forEach { status ->
                    val pending = status.notification.extras.getString(EXTRA_PENDING_CONTROL)
                    // putIfAbsent keeps entries already tracked in this process. The stub keeps
                    // "kind" because retiring a control branches on it.
                    if (pending != null && status.tag != null) shown.putIfAbsent(
                        status.tag,
                        if (status.tag in live) pending else JSONObject().put("kind", JSONObject(pending).getString("kind")).toString(),
                    )
                }
            }
            // With no config, only the account cleanup above runs.
            if (config == null) return
            val liveEnabled = channelEnabled(CHANNEL)
            val attentionEnabled = channelEnabled(ATTENTION_CHANNEL)
            // One enabled channel is enough to continue; posting to the other one is skipped
            // below.
            if (!manager.areNotificationsEnabled() || (!liveEnabled && !attentionEnabled)) {
                issue("agent control notifications are disabled by the system or channel settings")
                synchronized(this) { clear() }
                return
            }
            val inbox = request(config, "GET", "/controls")
            // The config can change or the service stop while the request is in flight; the
            // response is then dropped.
            if (!running || app.configStore.load() != config) return
            // Remaining time is measured against the server clock, so device clock skew does not
            // shift it. For example, a server_time of 12:00:00 and an expires_at of 12:00:45 give
            // a remaining of 45000 ms.
            val now = Instant.parse(inbox.getString("server_time")).toEpochMilli()
            val items = inbox.getJSONArray("items")
            val present = linkedSetOf<String>()
            var liveExpiry = 0L
            synchronized(this) {
                // Rechecked under the lock because stop or configurationChanged may have run since
                // the first block.
                if (
                    !running ||
                    identity != account ||
                    app.configStore.load() != config
                ) return
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    val expiresAt = Instant.parse(item.getString("expires_at")).toEpochMilli()
                    val remaining = expiresAt - now
                    // An expired item is left out of `present`, so a card already shown for it is
                    // retired below.
                    if (remaining <= 0) continue
                    val id = item.getString("id")
                    present += id
                    // The whole item text is the fingerprint, so a change in any field reposts the
                    // card.
                    val fingerprint = item.toString()
                    // account is non-null here because config is non-null. The ledger decides once
                    // per control and deadline whether to alert.
                    if (attentionEnabled && attentionLedger.shouldAlert(account!!, id, now, expiresAt)) {
                        manager.notify(id, ATTENTION_ID, buildAttention(item, account, remaining))
                        attentionLedger.record(account, id, expiresAt)
                        // The preference file is cleared and rewritten with the ledger's snapshot.
                        // commit is synchronous, so the record exists before the next poll.
                        val editor = attentionPreferences.edit().clear()
                        attentionLedger.snapshot(now).forEach { (key, value) ->
                            editor.putLong(key, value)
                        }
                        if (!editor.commit()) {
                            app.log.warn("agent attention delivery history could not be saved")
                        }
                    }
                    // Only a changed item is posted. `shown` is updated whether or not the live
                    // channel is on.
                    if (shown[id] != fingerprint) {
                        if (liveEnabled) manager.notify(id, ID, build(item, account!!, remaining))
                        shown[id] = fingerprint
                        app.log.info("agent control notification posted: ${item.getString("kind")} $id")
                    }
                    if (liveEnabled) {
                        // The latest live deadline on the elapsedRealtime clock. For example,
                        // controls with 30000 ms and 50000 ms left give now + 50000.
                        liveExpiry = maxOf(liveExpiry, SystemClock.elapsedRealtime() + remaining)
                    }
                }
                app.stateIsland.prioritizeControl(liveExpiry)
                // Tracked controls the server no longer lists or that have expired.
                val dismissed = shown.keys.filterNot { it in present }
                dismissed.forEach { id ->
                    val cached = JSONObject(shown.getValue(id))
                    // A question that timed out gets a missed notice under ATTENTION_ID, which
                    // replaces its attention alert under the same tag. Any other state removes
                    // both notifications.
                    if (cached.getString("kind") == "question") {
                        val detail = request(config, "GET", "/questions/$id")
                        // Returning here leaves the remaining dismissed controls in `shown`, so
                        // the next poll handles them.
                        if (!running || app.configStore.load() != config) return
                        if (detail.getString("state") == "timed_out") {
                            manager.notify(id, ATTENTION_ID, missedQuestion(detail, account!!))
                            manager.cancel(id, ID)
                        } else {
                            cancelControl(id)
                        }
                    } else {
                        cancelControl(id)
                    }
                    // Forgotten only after its notifications are handled; a failed detail request
                    // throws first and keeps the control tracked.
                    shown -= id
                }
            }
            // A successful poll re-arms logging, so a warning that comes back later is logged
            // again.
            lastIssue = null
        } catch (error: Exception) {
            // Catching here keeps the fixed-delay schedule alive, because an uncaught exception
            // would cancel all later runs of the task.
            issue("agent control notification refresh failed: ${error.javaClass.simpleName}")
        }
    }

    /**
     * Builds the live card. Ids are parsed as UUIDs, so a malformed id throws before anything is
     * posted. A question's title is its text cut to 80 code points; its body is the bold question
     * followed by lettered options.
     */
    internal fun build(item: JSONObject, account: String, remaining: Long): Notification {
        val question = item.getString("kind") == "question"
        val control = UUID.fromString(item.getString("id")).toString()
        val conversation = UUID.fromString(item.getString("conversation_id")).toString()
        val options = item.getJSONArray("options")
        val bot = item.optString("bot_name").ifBlank { "助手" }
        val icon = if (question) R.drawable.ic_island_question else R.drawable.ic_island_approval
        val (summary, detail) = if (question) {
            val text = item.getString("question")
            // Counts code points, so a surrogate pair is never split. A 100-code-point question
            // cuts at the 80th and gets "…"; a 50-code-point one is kept whole.
            val boundary = text.offsetByCodePoints(0, minOf(80, text.codePointCount(0, text.length)))
            SpannableStringBuilder(text).apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("\n\n")
                repeat(options.length()) { index ->
                    val start = length
                    // The letter comes from the index: 0 gives A, 1 gives B.
                    append('A'.plus(index).toString()).append("  ")
                    setSpan(StyleSpan(Typeface.BOLD), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    append(options.getString(index))
                    if (index < options.length() - 1) append("\n\n")
                }
            }.let { (text.substring(0, boundary) + if (boundary < text.length) "…" else "") to it }
        } else item.optString("detail").let { it to SpannableStringBuilder(it) }
        val title = if (question) summary else "$bot · 需要审批"
        // Deadline on the elapsedRealtime clock, handed to the reply activity so it can refuse
        // late answers.
        val expiresAt = SystemClock.elapsedRealtime() + remaining
        // The data URI differs for each account, conversation and control. PendingIntents that all
        // use request code 0 therefore stay distinct, since intent matching compares data.
        val openIntent = if (question) PendingIntent.getActivity(app, 0, Intent(app, AgentReplyActivity::class.java).setData(
            Uri.parse("welrenor-question://$account/$conversation/$control")
        ).putExtra(EXTRA_CONVERSATION, conversation)
            .putExtra(EXTRA_CONTROL, control).putExtra(EXTRA_ACCOUNT, account)
            .putExtra(EXTRA_DEADLINE, expiresAt)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            FLAGS,
        ) else openConversation(account, conversation, control)
        // Shown on a secure lock screen in place of the private card: only the kind of request,
        // never the text.
        val public = Notification.Builder(app, CHANNEL).setSmallIcon(icon)
            .setContentTitle("助手等待你的${if (question) "回复" else "审批"}").setContentText("解锁后查看")
            .setShowWhen(false).setLocalOnly(true).build()
        // The card times out after remaining ms, so it disappears at expiry even if no poll runs.
        val builder = Notification.Builder(app, CHANNEL).setSmallIcon(icon).setContentTitle(title)
            .setContentText(if (question) "${options.length()} 个选项 · 展开回复" else detail)
            .setSubText("$bot · ${if (question) "1分钟内回复" else "等待审批"}")
            .setStyle(Notification.BigTextStyle().setBigContentTitle(if (question) "$bot · 有新询问" else title).bigText(detail))
            .setShortCriticalText(if (question) "等你回复" else "待审批").addExtras(Bundle().apply {
                // Sets the system's request-promotion key as a raw extra.
                putBoolean("android.requestPromotedOngoing", true)
                // Lets refresh and configurationChanged tell which account a card belongs to.
                putString(EXTRA_ACCOUNT, account)
            })
            .setOngoing(true).setOnlyAlertOnce(true).setLocalOnly(true)
            .setAllowSystemGeneratedContextualActions(false).setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(public)
            .setShowWhen(false).setUsesChronometer(false)
            .setTimeoutAfter(remaining).setContentIntent(openIntent)
        // A question offers only an open button, so answers go through the reply activity. Every
        // button requires the device to be unlocked.
        if (question) builder.addAction(Notification.Action.Builder(
            Icon.createWithResource(app, R.drawable.ic_island_open), "展开选项", openIntent,
        ).setAuthenticationRequired(true).build())
        if (!question) {
            // Buttons appear only for choices the server listed; "once" and "deny" are exactly the
            // values answer accepts.
            val choices = (0 until options.length()).map(options::getString)
            if ("once" in choices) buildAction(account, item, control, remaining, builder, "允许一次", "once", R.drawable.ic_island_check)
            if ("deny" in choices) buildAction(account, item, control, remaining, builder, "拒绝", "deny", R.drawable.ic_island_close)
            builder.addAction(Notification.Action.Builder(
                Icon.createWithResource(app, R.drawable.ic_island_open), "查看详情", openIntent,
            ).setAuthenticationRequired(true).build())
        }
        // Built once to test promotability; it is rebuilt only on the fallback path below.
        val promotable = builder.build()
        // Without promotable characteristics the card falls back to a colorized notification.
        return if (!promotable.hasPromotableCharacteristics()) {
            builder.setColor(0xFF202226.toInt()).setColorized(true).build()
        } else promotable
    }

    /**
     * Adds one reply button that broadcasts to AgentControlReceiver. The choice is part of the
     * data URI, so each button gets its own PendingIntent. The deadline extra is on the
     * elapsedRealtime clock and is checked in answer.
     */
    private fun buildAction(
        account: String, item: JSONObject, control: String, remaining: Long,
        builder: Notification.Builder, label: String, value: String, icon: Int,
    ) {
        val action = PendingIntent.getBroadcast(app, 0, Intent(app, AgentControlReceiver::class.java).setAction(ACTION_REPLY)
            .setData(Uri.parse("welrenor-reply://$account/${item.getString("kind")}/$control/$value"))
            .putExtra(EXTRA_ACCOUNT, account).putExtra("id", control)
            .putExtra("kind", item.getString("kind")).putExtra("choice", value)
            .putExtra("deadline", SystemClock.elapsedRealtime() + remaining),
            FLAGS)
        builder.addAction(Notification.Action.Builder(
            Icon.createWithResource(app, icon), label, action,
        ).setAuthenticationRequired(true).build())
    }

    /**
     * Builds the alerting companion to the live card and reuses its buttons. For a question it
     * outlives the control: with 60000 ms remaining, its timeout is 24 h plus 60 s. An approval
     * alert expires with the control.
     */
    internal fun buildAttention(item: JSONObject, account: String, remaining: Long): Notification {
        val live = build(item, account, remaining)
        val question = item.getString("kind") == "question"
        val body = if (question) item.getString("question") else item.optString("detail")
        val public = Notification.Builder(app, ATTENTION_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("助手等待你的${if (question) "回复" else "审批"}")
            .setContentText("解锁后查看")
            .build()
        return Notification.Builder(app, ATTENTION_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(item.optString("bot_name", "助手") + if (question) " · 有新询问" else " · 需要审批")
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setAllowSystemGeneratedContextualActions(false)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .setSubText(if (question) "快捷回复限1分钟" else "等待审批")
            .setTimeoutAfter(if (question) MISSED_RETENTION + remaining else remaining)
            .setContentIntent(
                if (question) openConversation(
                    account,
                    item.getString("conversation_id"),
                    item.getString("id"),
                ) else live.contentIntent,
            )
            .setActions(*live.actions)
            .addExtras(Bundle().apply {
                putString(EXTRA_ACCOUNT, account)
                // The full item text, read back by refresh to track the control again after a
                // restart.
                putString(EXTRA_PENDING_CONTROL, item.toString())
            })
            .build()
    }

    /**
     * Returns false without posting when notifications or the attention channel are off. The fixed
     * tag means a repeated test replaces the earlier one, and request code 4 keeps its
     * PendingIntent apart from the others.
     */
    fun testAttention(): Boolean {
        createChannels()
        if (!manager.areNotificationsEnabled() || !channelEnabled(ATTENTION_CHANNEL)) return false
        val open = PendingIntent.getActivity(
            app,
            4,
            Intent(app, SettingsActivity::class.java)
                .putExtra("open_section", "notifications"),
            FLAGS,
        )
        manager.notify(
            "attention-test",
            ATTENTION_ID,
            Notification.Builder(app, ATTENTION_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("助手提醒测试")
                .setContentText("收到新询问或待审批时，将按当前设置提醒你。")
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setTimeoutAfter(10_000)
                .setContentIntent(open)
                .build(),
        )
        return true
    }

    /**
     * SINGLE_TOP together with CLEAR_TOP delivers the intent to an existing MainActivity instead
     * of stacking a new one.
     */
    private fun openConversation(account: String, conversation: String, control: String): PendingIntent =
        PendingIntent.getActivity(
            app,
            0,
            Intent(app, MainActivity::class.java)
                .setData(Uri.parse("welrenor-control://$account/$conversation/$control"))
                .putExtra(EXTRA_CONVERSATION, conversation)
                .putExtra(EXTRA_CONTROL, control)
                .putExtra(EXTRA_ACCOUNT, account)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                ),
            FLAGS,
        )

    /**
     * Built from the question detail fetched when a control disappeared; it shows the question's
     * creation time and lasts 24 h on the silent channel.
     */
    internal fun missedQuestion(item: JSONObject, account: String): Notification {
        val control = UUID.fromString(item.getString("id")).toString()
        val conversation = UUID.fromString(item.getString("conversation_id")).toString()
        val public = Notification.Builder(app, MISSED_CHANNEL)
            .setSmallIcon(R.drawable.ic_state_island)
            .setContentTitle("错过了一次助手询问")
            .setContentText("解锁后查看")
            .build()
        return Notification.Builder(app, MISSED_CHANNEL)
            .setSmallIcon(R.drawable.ic_state_island)
            .setContentTitle(item.optString("bot_name", "助手") + " · 错过的询问")
            .setContentText(item.getString("question"))
            .setStyle(Notification.BigTextStyle().bigText(item.getString("question")))
            .setSubText("已超时 · 回到对话查看")
            .setWhen(Instant.parse(item.getString("created_at")).toEpochMilli())
            .setShowWhen(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setLocalOnly(true)
            .setTimeoutAfter(MISSED_RETENTION)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .addExtras(Bundle().apply { putString(EXTRA_ACCOUNT, account) })
            .setContentIntent(openConversation(account, conversation, control))
            .build()
    }

    /**
     * The config is checked before and after the request, so a response is never returned for a
     * config that changed meanwhile. A mismatch throws IllegalStateException.
     */
    internal fun loadQuestion(config: ServerConfig, id: String): JSONObject {
        check(app.configStore.load() == config)
        return request(config, "GET", "/questions/${UUID.fromString(id)}").also {
            check(app.configStore.load() == config)
        }
    }

    /**
     * Requires an option index from 0 to 2, a deadline that has not passed on the elapsedRealtime
     * clock, an unlocked device and an unchanged config. Only after the POST succeeds are the
     * cards removed.
     */
    internal fun answerQuestion(config: ServerConfig, id: String, index: Int, deadline: Long): JSONObject {
        check(index in 0..2 && SystemClock.elapsedRealtime() < deadline)
        check(!app.getSystemService(KeyguardManager::class.java).isKeyguardLocked)
        check(
            app.configStore.load() == config,
        )
        return request(
            config, "POST", "/questions/${UUID.fromString(id)}/answer",
            JSONObject().put("kind", "option").put("index", index),
        ).also {
            check(app.configStore.load() == config)
            synchronized(this) {
                cancelControl(id)
                shown -= id
            }
        }
    }

    /**
     * Handles reply buttons on the actions thread. Any failed check or exception ends the task
     * silently, and finished runs in finally whether the reply was sent, skipped or failed.
     */
    fun answer(intent: Intent, finished: () -> Unit) {
        actions.execute t@{
            try {
                val config = app.configStore.load() ?: return@t
                // A button left over from another account or config does nothing.
                if (intent.getStringExtra(EXTRA_ACCOUNT) != fingerprint(config)) return@t
                if (app.getSystemService(KeyguardManager::class.java).isKeyguardLocked) return@t
                // A missing deadline reads as 0, which always counts as passed.
                if (SystemClock.elapsedRealtime() >= intent.getLongExtra("deadline", 0)) return@t
                val id = UUID.fromString(intent.getStringExtra("id")).toString()
                val choice = intent.getStringExtra("choice") ?: return@t
                val body = JSONObject()
                val path = when (intent.getStringExtra("kind") ?: return@t) {
                    "question" -> {
                        // A question choice arrives as an option index in text form, for example
                        // "1".
                        val option = choice.toIntOrNull() ?: return@t
                        if (option !in 0..2) return@t
                        body.put("kind", "option").put("index", option)
                        "/questions/$id/answer"
                    }
                    "approval" -> {
                        if (choice !in setOf("once", "deny")) return@t
                        body.put("choice", choice).put("remember", false)
                        "/approvals/$id/answer"
                    }
                    else -> return@t
                }
                if (app.configStore.load() != config) return@t
                request(config, "POST", path, body)
                // request throws on failure, so the card is removed only after the server accepted
                // the answer.
                synchronized(this) {
                    cancelControl(id)
                    shown -= id
                }
            } catch (_: Exception) {
            } finally {
                finished()
            }
        }
    }

    private fun request(config: ServerConfig, method: String, path: String, body: JSONObject? = null): JSONObject {
        val base = config.baseUrl.toHttpUrl()
        val url = base.newBuilder().encodedPath(base.encodedPath.trimEnd('/') + "/api/v1/agent" + path).build()
        val request = Request.Builder().url(url).header("Authorization", "Bearer ${config.token}")
        if (method == "POST") request.post((body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
        client.newCall(request.build()).execute().use { response ->
            check(response.isSuccessful)
            val source = response.body?.source() ?: error("No response")
            // request returns true only if at least 1048577 bytes are available, so any body
            // larger than 1 MiB fails the check before being read.
            check(!source.request(1_048_577L))
            return JSONObject(source.readUtf8())
        }
    }

    companion object {
        const val ACTION_REPLY = "com.welrenor.mobile.AGENT_CONTROL_REPLY"
        const val CHANNEL = "agent_controls_live_v2"
        const val ATTENTION_CHANNEL = "agent_attention_v1"
        const val EXTRA_ACCOUNT = "com.welrenor.mobile.AGENT_ACCOUNT"
        const val EXTRA_CONVERSATION = "com.welrenor.mobile.AGENT_CONVERSATION"
        const val EXTRA_CONTROL = "com.welrenor.mobile.AGENT_CONTROL"
        const val EXTRA_DEADLINE = "com.welrenor.mobile.AGENT_DEADLINE"
        private const val EXTRA_PENDING_CONTROL = "com.welrenor.mobile.PENDING_CONTROL"
        private const val ID = 3
        private const val ATTENTION_ID = 4
        private const val LEGACY_CHANNEL = "agent_controls_v1"
        private const val MISSED_CHANNEL = "agent_missed_questions_v1"
        /**
         * Immutable PendingIntents whose extras are refreshed when a matching one already exists.
         */
        private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        /**
         * 24 hours in milliseconds: 86,400,000.
         */
        const val MISSED_RETENTION = 24 * 60 * 60 * 1000L

        /**
         * Without a legacy channel, importance is HIGH: live is capped at DEFAULT and attention
         * stays HIGH. A legacy LOW gives LOW for both. Attention keeps a user-chosen legacy sound,
         * otherwise the default notification sound.
         */
        internal fun controlChannels(legacy: NotificationChannel?): List<NotificationChannel> {
            val importance = legacy?.importance ?: NotificationManager.IMPORTANCE_HIGH
            val legacySound = if (legacy?.hasUserSetSound() == true) {
                legacy.sound
            } else {
                Settings.System.DEFAULT_NOTIFICATION_URI
            }
            return listOf(
                NotificationChannel(
                    CHANNEL,
                    "助手实时卡片",
                    minOf(importance, NotificationManager.IMPORTANCE_DEFAULT),
                ).apply {
                    description = "流体云保留回复和审批入口；新消息由助手消息提醒通知"
                    setSound(null, null)
                    enableVibration(false)
                    setShowBadge(false)
                },
                NotificationChannel(
                    ATTENTION_CHANNEL,
                    "助手消息提醒",
                    importance,
                ).apply {
                    description = "新询问和待审批提醒一次，可设置横幅、提示音与振动"
                    setSound(
                        legacySound,
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    // Vibration timings in ms: wait 0, buzz 180, pause 100, buzz 180.
                    vibrationPattern = longArrayOf(0, 180, 100, 180)
                    enableVibration(true)
                    setShowBadge(true)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                },
            )
        }

        /**
         * Joins the base URL, device id and token with newlines, hashes them with SHA-256 and
         * keeps the first 24 hex digits. A change in any of the three gives a new account value,
         * and the token itself never goes into notifications or intents.
         */
        fun fingerprint(config: ServerConfig): String =
            MessageDigest.getInstance("SHA-256")
                .digest((config.baseUrl + "\n" + config.deviceId + "\n" + config.token).toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(24)
    }
}
