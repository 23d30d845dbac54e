package com.welrenor.mobile.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.island.AgentControlNotifications
import com.welrenor.shared.ServerConfig
import java.util.concurrent.Executors
import org.json.JSONObject

/** The reply sheet for an agent question card: reads the question and sends the chosen option. */
class AgentReplyActivity : Activity() {
    private val app: PhoneApp by lazy { PhoneApp.of(this) }
    private val io = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 1_000)
        }
    }
    private lateinit var config: ServerConfig
    private lateinit var control: String
    private lateinit var content: AgentReplyContent
    private var deadline = 0L
    private var question: JSONObject? = null
    private var busy = false
    private var unconfirmed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val stored = app.configStore.load()
        val id = intent.getStringExtra(AgentControlNotifications.EXTRA_CONTROL)
        // A card posted for another account or config must not act with this one.
        if (stored == null || id == null ||
            AgentControlNotifications.fingerprint(stored) != intent.getStringExtra(AgentControlNotifications.EXTRA_ACCOUNT)
        ) {
            finish()
            return
        }
        config = stored
        control = id
        // elapsedRealtime based, like the card's own timeout.
        deadline = intent.getLongExtra(AgentControlNotifications.EXTRA_DEADLINE, 0L)
        content = AgentReplyContent(this, ::answer, ::openConversation, ::finish, ::load)
        // The sheet sits at the bottom over a dimmed view of whatever is behind it.
        val margin = content.dp(12)
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(0x66000000)
            addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply { setMargins(margin, margin, margin, margin) })
        })
        load()
    }

    override fun onResume() {
        super.onResume()
        if (::content.isInitialized) handler.post(tick)
    }

    override fun onPause() {
        handler.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroy() {
        io.shutdown()
        super.onDestroy()
    }

    private fun load() {
        if (busy) return
        busy = true
        render()
        io.execute {
            val result = runCatching { app.agentControls.loadQuestion(config, control) }
            runOnUiThread {
                busy = false
                result.onSuccess { loaded ->
                    // bind throws on a reply without question or options; that reads as a failed load.
                    unconfirmed = runCatching { content.bind(loaded) }.isFailure
                    if (!unconfirmed) question = loaded
                }.onFailure { unconfirmed = true }
                render()
            }
        }
    }

    private fun answer(index: Int) {
        val current = question ?: return
        if (busy || expired() || current.optString("state") != "pending") return
        busy = true
        content.message.text = "正在发送回复…"
        render()
        io.execute {
            val result = runCatching { app.agentControls.answerQuestion(config, control, index, deadline) }
            runOnUiThread {
                busy = false
                result.onSuccess { reply ->
                    val answered = JSONObject(current.toString())
                        .put("state", reply.optString("state").ifEmpty { "answered" })
                        .put("answer", current.getJSONArray("options").getString(index))
                    question = answered
                    unconfirmed = false
                    content.bind(answered)
                }.onFailure {
                    // The answer may or may not have reached the server; a reload tells.
                    unconfirmed = true
                    content.message.text = "回复可能未送达，可重新读取确认。"
                }
                render()
            }
        }
    }

    private fun render() {
        val state = question?.optString("state")
        val expired = expired()
        content.present(state, busy, unconfirmed, expired)
        val left = (deadline - SystemClock.elapsedRealtime()) / 1000
        content.counter.text = if (state == "pending" && !expired) "${left}秒" else ""
        // Taps while busy are ignored by answer(); the dimming shows it.
        content.optionsHost.alpha = if (busy) 0.5f else 1f
        content.retry.isVisible = unconfirmed && !busy
    }

    private fun expired() = SystemClock.elapsedRealtime() >= deadline

    /** "回到对话": the main screen with the conversation extras of this card. */
    private fun openConversation() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra(AgentControlNotifications.EXTRA_CONVERSATION, intent.getStringExtra(AgentControlNotifications.EXTRA_CONVERSATION))
                .putExtra(AgentControlNotifications.EXTRA_CONTROL, control)
                .putExtra(AgentControlNotifications.EXTRA_ACCOUNT, intent.getStringExtra(AgentControlNotifications.EXTRA_ACCOUNT))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }
}
