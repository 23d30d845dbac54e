/*
 * Builds a card that shows an agent's multiple-choice question, lets the user pick an option, and
 * reports how the question ended. bind fills the header, question text, optional detail, one
 * tappable row per option and a status message from a JSON object. present then decides which of
 * those parts are visible, based on the question state and loading flags. Tapping an option passes
 * its zero-based index to onChoice, while the close, return and retry buttons call onClose,
 * onConversation and onRetry. The body scrolls, and onMeasure limits the card's height to a share
 * of the window.
 */
package com.welrenor.mobile.ui

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isVisible
import org.json.JSONObject

internal class AgentReplyContent(
    context: Context,
    onChoice: (Int) -> Unit,
    onConversation: () -> Unit,
    onClose: () -> Unit,
    onRetry: () -> Unit,
) : LinearLayout(context) {
    private val ink = AccountGlass.ink
    private val muted = AccountGlass.muted
    /**
     * Translucent stroke colour shared by the option rows and the return button.
     */
    private val outline = 0x99A5BCD9.toInt()
    private val replyStage = LinearLayout(context).apply { orientation = VERTICAL }
    private val bot = text("助手", 13f, muted).apply { setSingleLine(true); ellipsize = TextUtils.TruncateAt.END }
    /**
     * Not private, and nothing in this class writes its text after creation.
     */
    val counter = text("", 13f, muted).apply { setSingleLine(true); textAlignment = View.TEXT_ALIGNMENT_VIEW_END }
    private val title = text("正在读取询问", 22f, ink).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setLineSpacing(dp(4).toFloat(), 1f)
        isAccessibilityHeading = true
    }
    private val detail = text("", 13f, muted).apply { setLineSpacing(dp(4).toFloat(), 1f) }
    private val outcome = text("", 22f, ink).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setLineSpacing(dp(4).toFloat(), 1f)
        isAccessibilityHeading = true
        visibility = View.GONE
    }
    val optionsHost = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * A polite live region lets screen readers announce status changes without interrupting
     * current speech.
     */
    val message = text("", 14f, muted).apply { setLineSpacing(dp(4).toFloat(), 1f); accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
    /**
     * Hidden when created, and nothing in this class makes it visible.
     */
    val retry = text("重新读取", 16f, Color.WHITE).apply {
        gravity = Gravity.CENTER
        minHeight = dp(48); visibility = View.GONE; background = ripple(surface(ink, 24f), true); isClickable = true; isFocusable = true
        setOnClickListener { onRetry() }
    }
    /**
     * Starts as a no-op and is replaced by onChoice at the end of init; option rows read it when
     * clicked, not when built.
     */
    private var choice: (Int) -> Unit = {}

    init {
        orientation = VERTICAL
        setPadding(dp(20), dp(12), dp(20), dp(20))
        // Two-stop diagonal gradient with 28dp corners; clipToOutline on the next line clips
        // children to this rounded outline.
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xF8FFFFFF.toInt(), 0xF0E5EFFF.toInt())).apply { cornerRadius = dp(28).toFloat(); setStroke(dp(1), 0xE6FFFFFF.toInt()) }
        clipToOutline = true
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(bot, LinearLayout.LayoutParams(0, dp(44), 1f).apply { gravity = Gravity.CENTER_VERTICAL; bot.gravity = Gravity.CENTER_VERTICAL })
            addView(counter, LayoutParams(LayoutParams.WRAP_CONTENT, dp(44)).apply { marginStart = dp(8); counter.gravity = Gravity.CENTER_VERTICAL })
            // The close button keeps a 44dp touch target, and its negative 10dp end margin pulls
            // it into the card's 20dp end padding.
            addView(text("×", 26f, muted).apply { gravity = Gravity.CENTER; contentDescription = "收起询问"; background = ripple(surface(Color.TRANSPARENT, 22f)); isClickable = true; isFocusable = true; setOnClickListener { onClose() } },
                LayoutParams(dp(44), dp(44)).apply { marginStart = dp(4); marginEnd = -dp(10) })
        })
        replyStage.addView(outcome, vertical(16, 12))
        replyStage.addView(title, vertical(16, 14))
        replyStage.addView(detail, vertical(0, 18))
        replyStage.addView(optionsHost)
        replyStage.addView(message, vertical(12, 8))
        replyStage.addView(retry, vertical(8, 8))
        // Zero height with weight 1 gives the scroll area whatever remains after the header and
        // return button, so that button stays on screen with long option lists; isFillViewport
        // false keeps replyStage at its content height.
        addView(ScrollView(context).apply { isFillViewport = false; isVerticalScrollBarEnabled = true; overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS; addView(replyStage, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(text("回到对话", 16f, ink).apply {
            gravity = Gravity.CENTER; minHeight = dp(48); background = ripple(surface(0x6EFFFFFF, 24f, outline)); isClickable = true; isFocusable = true
            setOnClickListener { onConversation() }
        }, vertical(18, 0))
        choice = onChoice
    }

    /**
     * getString and getJSONArray throw JSONException when "question" or "options" is missing,
     * leaving fields set before that point already changed. Visibility set here is provisional
     * until present runs.
     */
    fun bind(question: JSONObject) {
        bot.text = question.optString("bot_name", "助手")
        title.text = question.getString("question")
        detail.text = question.optString("detail"); detail.isVisible = detail.text.isNotEmpty()
        // Clearing first keeps a rebind from stacking rows on top of an earlier question's rows.
        optionsHost.removeAllViews()
        val options = question.getJSONArray("options")
        repeat(options.length()) { index ->
            optionsHost.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(56); setPadding(dp(16), dp(14), dp(12), dp(14)); background = ripple(surface(0xA8FFFFFF.toInt(), 16f, outline)); isClickable = true; isFocusable = true
                setOnClickListener { choice(index) }; contentDescription = options.getString(index)
                // Letter label from the index: index 0 gives A and index 2 gives C; past index 25
                // it runs into characters after Z.
                addView(text(('A' + index).toString(), 13f, muted), LinearLayout.LayoutParams(dp(26), LayoutParams.WRAP_CONTENT))
                addView(text(options.getString(index), 16f, ink).apply { setLineSpacing(dp(4).toFloat(), 1f) }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                addView(text("›", 23f, muted).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(dp(20), LayoutParams.WRAP_CONTENT))
            }, vertical(0, 8))
        }
        // Keyed by the "state" field: "answered" shows the question's own "answer" field, and any
        // other or missing state leaves the message empty, which present then hides.
        message.text = when (question.optString("state")) {
            "answered" -> question.optString("answer")
            "skipped" -> "记录保留在原对话中。"
            "timed_out" -> "可以在原对话继续。"
            "cancelled" -> "可以回到原对话。"
            else -> ""
        }
    }

    /**
     * State arrives separately from bind, and null means no question data. unavailable holds for
     * any non-null state other than "pending", or for "pending" once expired. loadFailed takes
     * priority: state "answered" with unconfirmed true and busy false shows the unconfirmed text,
     * not the answered one.
     */
    fun present(state: String?, busy: Boolean, unconfirmed: Boolean, expired: Boolean) {
        val unavailable = state != null && (state != "pending" || expired); val loadFailed = unconfirmed && !busy
        // Branch order matters: "timed_out" and an expired "pending" both reach only the
        // unavailable branch, so they share the last outcome text.
        outcome.text = when { loadFailed -> if (state == null) "暂时读不到这条询问" else "回复还未确认"; state == "answered" -> "已回复"; state == "skipped" -> "已跳过这次询问"; state == "cancelled" -> "这次询问已结束"; unavailable -> "这次询问已超时"; else -> "" }
        outcome.isVisible = unavailable || loadFailed
        title.isVisible = !loadFailed
        // Once unavailable, the question text shrinks to 16sp and turns muted, sitting beneath the
        // outcome heading as context.
        title.textSize = if (unavailable) 16f else 22f; title.setTextColor(if (unavailable) muted else ink)
        // Re-checks the detail text because bind may have left it empty.
        detail.isVisible = !unavailable && !loadFailed && detail.text.isNotEmpty()
        // Message visibility depends only on its text, so it can show even when loading failed.
        optionsHost.isVisible = !unavailable && !loadFailed; message.isVisible = message.text.isNotEmpty()
    }

    // Caps the height at 82% of the window area left between the system bars.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val metrics = (context as? Activity)?.windowManager?.currentWindowMetrics
        val insets = metrics?.windowInsets?.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
        // Example: a 2400px window with 100px top and 150px bottom insets gives 2150px, so maximum
        // becomes 1763.
        val screenHeight = (metrics?.bounds?.height() ?: resources.displayMetrics.heightPixels) - (insets?.top ?: 0) - (insets?.bottom ?: 0)
        val maximum = (screenHeight * 0.82f).toInt()
        // An unspecified parent gets the cap itself. Otherwise the parent's size is clipped to the
        // cap and always passed as AT_MOST, so shorter content can still wrap.
        val requested = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) maximum else MeasureSpec.getSize(heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(requested.coerceAtMost(maximum), MeasureSpec.AT_MOST))
    }

    /**
     * Rounds to the nearest pixel: 20dp at density 2.75 is 55.0, plus 0.5 truncates to 55, while
     * 21dp gives 57.75 plus 0.5, truncating to 58.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
    private fun text(value: String, size: Float, color: Int) = TextView(context).apply { text = value; textSize = size; setTextColor(color); includeFontPadding = false; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES }
    private fun vertical(top: Int, bottom: Int) = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top); bottomMargin = dp(bottom) }
    /**
     * radius is given in dp and scaled here, while the optional stroke is always 1dp wide.
     */
    private fun surface(color: Int, radius: Float, stroke: Int? = null) = GradientDrawable().apply { setColor(color); cornerRadius = radius * resources.displayMetrics.density; stroke?.let { this.setStroke(dp(1), it) } }
    /**
     * dark picks a light ripple for the filled retry button; every other caller gets a faint blue
     * one.
     */
    private fun ripple(shape: GradientDrawable, dark: Boolean = false) = RippleDrawable(ColorStateList.valueOf(if (dark) 0x33FFFFFF else 0x1F2F6FD1), shape, null)
}
