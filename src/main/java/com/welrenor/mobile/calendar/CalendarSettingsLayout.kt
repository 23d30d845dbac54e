/*
 * Builds a calendar-and-mail settings screen entirely in code and lets the caller drive it through
 * a few state methods. The constructor lays out a toolbar, a scrolling body and a footer with the
 * save button. The body holds a loading panel, a mode-source card and a details area. It then
 * shows a loading status at once. Callers report progress through status, refreshing and saved,
 * and show loaded settings with display, which clears details so the caller must rebuild them with
 * group and row. After the first display, status calls do nothing, because sourceVisible is never
 * set back to false.
 */
package com.welrenor.mobile.calendar

import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import com.welrenor.mobile.ui.AccountGlass
import com.welrenor.mobile.ui.AccountGlyph
import com.welrenor.mobile.ui.Ui

/**
 * The back, refresh and save callbacks are bound here to the toolbar back row, the refresh icon
 * and the footer button.
 */
internal class CalendarSettingsLayout(
    private val activity: Activity,
    back: () -> Unit,
    refresh: () -> Unit,
    save: () -> Unit,
) {
    private val ink = AccountGlass.ink
    private val muted = AccountGlass.muted
    /**
     * Fills the selected mode segment and the enabled save button, and colours tappable row
     * values.
     */
    private val accent = 0xFF205EA8.toInt()
    /**
     * Used both for card borders and for the 1px dividers between rows and above the footer.
     */
    private val rule = 0xFFE1E7ED.toInt()
    private val canvas = LinearLayout(activity)
    private val scroll = ScrollView(activity)
    private val body = column()
    private val footer = column()
    private val saveButton = Button(activity)
    /**
     * A linked map keeps the mode buttons in CalendarMode.entries order, and display looks up each
     * mode's button here.
     */
    private val modeButtons = linkedMapOf<CalendarMode, RadioButton>()
    private val segmented = RadioGroup(activity)
    private val route = text("", 15, ink, medium = true)
    private val explanation = text("", 14)
    private val details = column()
    private val loading = column()
    private val source = column()
    private val refreshButton = iconButton("refresh", "刷新状态", refresh)
    /**
     * The label reverts only if it still reads the saved text, so a label set by display in the
     * meantime is left alone.
     */
    private val resetSaveLabel = Runnable {
        if (saveButton.text == "已保存") saveButton.text = "保存设置"
    }
    /**
     * Only display sets this, and nothing clears it, so once settings are shown status can no
     * longer replace them.
     */
    private var sourceVisible = false

    /**
     * A mode tap only reports the mode here; colours and the route text change only when display
     * runs again.
     */
    var onMode: (CalendarMode) -> Unit = {}

    init {
        // With decor fitting off, content draws behind the system bars, and root is then handed to
        // the inset helpers below.
        activity.window.setDecorFitsSystemWindows(false)
        val root = FrameLayout(activity)
        root.background = AccountGlass.settingsBackground()
        root.isFocusableInTouchMode = true
        AccountGlass.fitSettingsNavigation(activity.window, root)
        canvas.orientation = LinearLayout.VERTICAL
        Ui.fitSafeContent(root)

        // Wider screens cap the column at 560dp and centre it; a 700dp-wide tablet gets a 560dp
        // column.
        val width = if (activity.resources.configuration.screenWidthDp > 600) dp(560) else LinearLayout.LayoutParams.MATCH_PARENT
        root.addView(canvas, FrameLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL))

        val toolbar = LinearLayout(activity)
        toolbar.gravity = Gravity.CENTER_VERTICAL
        toolbar.pad(12, 0, 12, 0)
        val backRow = LinearLayout(activity)
        backRow.gravity = Gravity.CENTER_VERTICAL
        backRow.minimumHeight = dp(48)
        backRow.pad(5, 0, 12, 0)
        backRow.addView(glyph("back", muted), LinearLayout.LayoutParams(dp(18), dp(18)))
        backRow.addView(text("账号与服务", 14, muted, medium = true), params(left = 4))
        backRow.makeAction("返回账号与服务", 12, back)
        toolbar.addView(backRow)
        // A zero-width spacer with weight 1 pushes the refresh button to the far end of the
        // toolbar.
        toolbar.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
        toolbar.addView(refreshButton)
        canvas.addView(toolbar, full())

        scroll.isVerticalScrollBarEnabled = false
        scroll.isFillViewport = true
        body.pad(20, 3, 20, 20)
        body.addView(text("日历与邮件", 31, ink, bold = true).also { it.isAccessibilityHeading = true }, full(bottom = 18))
        body.addView(loading, full())
        buildSource()
        body.addView(source, full())
        body.addView(details, full())
        scroll.addView(body)
        // Zero height with weight 1 makes the scroll area take whatever is left between the
        // toolbar and the footer.
        canvas.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        footer.addView(View(activity).apply { setBackgroundColor(rule) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
        val rail = column()
        rail.pad(20, 10, 20, 10)
        saveButton.textSize = 16f
        saveButton.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        saveButton.isAllCaps = false
        saveButton.minHeight = dp(48)
        saveButton.minimumHeight = dp(48)
        saveButton.pad(16, 9, 16, 9)
        saveButton.setTextColor(Color.WHITE)
        // Dropping the state animator and tint lets the rounded background set in display show
        // exactly as drawn.
        saveButton.stateListAnimator = null
        saveButton.backgroundTintList = null
        saveButton.setOnClickListener { save() }
        rail.addView(saveButton, full())
        footer.addView(rail, full())
        canvas.addView(footer, full())

        activity.setContentView(root)
        // Root is focusable in touch mode, so focus starts on it instead of the first focusable
        // child.
        root.requestFocus()
        val lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        // Passing the same flags as value and mask turns on dark status and navigation bar icons
        // over the light background.
        activity.window.insetsController?.setSystemBarsAppearance(lightBars, lightBars)
        status("正在读取设置…")
    }

    private fun buildSource() {
        source.background = shape(Color.WHITE, 20, rule)
        source.pad(16, 16, 16, 16)
        source.addView(text("日历来源", 17, ink, medium = true).also { it.isAccessibilityHeading = true }, full(bottom = 12))
        val configuration = activity.resources.configuration
        // Narrow or heavily scaled screens stack the mode choices vertically
        val stacked = configuration.screenWidthDp / configuration.fontScale < 265f
        segmented.orientation = if (stacked) RadioGroup.VERTICAL else RadioGroup.HORIZONTAL
        segmented.background = shape(0xFFEEF2F7.toInt(), 13)
        segmented.pad(3, 3, 3, 3)
        CalendarMode.entries.forEach { mode ->
            val button = RadioButton(activity)
            // RadioGroup.check works by view id, so each button needs a unique one.
            button.id = View.generateViewId()
            button.text = mode.label
            button.textSize = 14f
            // Removing the radio circle makes the buttons look like segments of a single control.
            button.buttonDrawable = null
            button.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            button.gravity = Gravity.CENTER
            button.minWidth = 0
            button.minimumWidth = 0
            button.minHeight = dp(48)
            button.minimumHeight = dp(48)
            button.setPadding(dp(3), 0, dp(3), 0)
            button.setOnClickListener { onMode(mode) }
            modeButtons[mode] = button
            segmented.addView(
                button,
                if (stacked) RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT)
                else RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
        }
        source.addView(segmented, full())
        source.addView(route, full(top = 15))
        source.addView(explanation, full(top = 5))
    }

    /**
     * Replaces the loading panel with one card: a spinner and message while retry is null, or the
     * message and a reload link otherwise. Source and footer stay hidden meanwhile.
     */
    fun status(message: String, retry: (() -> Unit)? = null) {
        if (sourceVisible) return
        source.visibility = View.GONE
        footer.visibility = View.GONE
        loading.visibility = View.VISIBLE
        loading.removeAllViews()
        val panel = column()
        panel.background = shape(Color.WHITE, 20, rule)
        panel.gravity = Gravity.CENTER
        panel.pad(16, 24, 16, 24)
        if (retry == null) panel.addView(ProgressBar(activity), LinearLayout.LayoutParams(dp(26), dp(26)))
        panel.addView(text(message, 16, ink).also { it.gravity = Gravity.CENTER }, full(top = 10))
        if (retry != null) {
            val action = text("重新加载", 15, accent, medium = true)
            action.gravity = Gravity.CENTER
            action.minimumHeight = dp(48)
            action.pad(18, 0, 18, 0)
            action.makeAction("重新加载", 12, retry)
            panel.addView(action, params(top = 6))
        }
        loading.addView(panel, full())
    }

    /**
     * Swaps the refresh glyph at child 0 for a spinner at child 1. The child-count checks make
     * repeated calls with the same flag harmless.
     */
    fun refreshing(active: Boolean) {
        refreshButton.isEnabled = !active
        refreshButton.getChildAt(0).visibility = if (active) View.GONE else View.VISIBLE
        if (active && refreshButton.childCount == 1) {
            refreshButton.addView(
                ProgressBar(activity),
                FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER),
            )
        } else if (!active && refreshButton.childCount > 1) {
            refreshButton.removeViewAt(1)
        }
    }

    fun saved() {
        saveButton.text = "已保存"
        saveButton.announceForAccessibility("设置已保存")
        // Removing the pending reset first means a second save within 1800ms restarts the timer
        // instead of reverting early.
        saveButton.removeCallbacks(resetSaveLabel)
        saveButton.postDelayed(resetSaveLabel, 1800)
    }

    /**
     * Shows the source card and footer, and styles every mode button so that only the given mode
     * is filled.
     */
    fun display(mode: CalendarMode, needsGoogle: Boolean, enabled: Boolean, hasChanges: Boolean, saving: Boolean, animate: Boolean) {
        sourceVisible = true
        loading.visibility = View.GONE
        source.visibility = View.VISIBLE
        footer.visibility = View.VISIBLE
        // getValue throws for a mode without a button; buildSource adds one for every entry.
        segmented.check(modeButtons.getValue(mode).id)
        modeButtons.forEach { (item, button) ->
            val active = item == mode
            button.background = ripple(shape(if (active) accent else Color.TRANSPARENT, 10))
            button.setTextColor(if (active) Color.WHITE else muted)
            // Segments are locked while a save is in progress.
            button.isEnabled = !saving
        }
        route.text = SpannableStringBuilder().apply {
            mode.route.forEachIndexed { index, part ->
                if (index > 0) append("   →   ", ForegroundColorSpan(0xFF7591AD.toInt()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                append(part)
            }
        }
        // In Google mode, while Google still needs connecting, a connect hint replaces the mode's
        // own explanation.
        explanation.text = if (mode == CalendarMode.GOOGLE && needsGoogle) "连接下方的 Google 日历即可使用。" else mode.explanation
        explanation.visibility = if (explanation.text.isEmpty()) View.GONE else View.VISIBLE
        // Details are cleared on every display, so the caller must add groups and rows again
        // afterwards.
        details.removeAllViews()
        // The fade honours the system animation setting, and cancelling first stops an earlier
        // fade from fighting this one.
        if (animate && ValueAnimator.areAnimatorsEnabled()) {
            details.animate().cancel()
            details.alpha = 0.45f
            details.animate().alpha(1f).setDuration(160).start()
        }

        // Save is enabled only when the caller allows it and no save is running; otherwise it
        // turns grey.
        saveButton.isEnabled = enabled && !saving
        saveButton.background = ripple(shape(if (saveButton.isEnabled) accent else 0xFF7D8FA2.toInt(), 15))
        // Saving wins over unsaved changes, which win over the default label.
        saveButton.text = if (saving) "正在保存…" else if (hasChanges) "保存更改" else "保存设置"
        saveButton.stateDescription = if (hasChanges) "有未保存的更改" else null
    }

    /**
     * Adds a heading and an empty white card to details, and returns the card for row to fill.
     */
    fun group(title: String, manage: (() -> Unit)? = null): LinearLayout {
        val header = LinearLayout(activity)
        header.gravity = Gravity.CENTER_VERTICAL
        header.addView(
            text(title, 17, ink, medium = true).also { it.isAccessibilityHeading = true },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        if (manage != null) header.addView(iconButton("more", "管理 Google 连接", manage))
        // Without a manage button the header gets 20dp above and 9dp below. With one it gets 10dp
        // and 0dp, since the 48dp icon already adds height.
        details.addView(header, full(if (manage == null) 20 else 10, if (manage == null) 9 else 0))
        return column().also {
            it.background = shape(Color.WHITE, 17, rule)
            it.clipToOutline = true
            details.addView(it, full())
        }
    }

    fun row(parent: LinearLayout, icon: String, title: String, note: String? = null, value: String? = null, statusValue: Boolean = false, action: (() -> Unit)? = null) {
        // Dividers go only between rows. The 53dp inset is 14dp padding plus the 29dp icon plus a
        // 10dp margin, so each line starts under the title text.
        if (parent.childCount > 0) {
            parent.addView(View(activity).apply { setBackgroundColor(rule) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply {
                marginStart = dp(53)
                marginEnd = dp(14)
            })
        }
        val row = LinearLayout(activity)
        row.gravity = Gravity.CENTER_VERTICAL
        row.minimumHeight = dp(55)
        row.pad(14, 9, 12, 9)
        row.addView(FrameLayout(activity).apply {
            background = shape(0xFFF0F5FA.toInt(), 9)
            addView(glyph(icon, accent), FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(29), dp(29)))
        val labels = column()
        labels.addView(text(title, 15, ink, medium = true), full())
        if (!note.isNullOrBlank()) labels.addView(text(note, 13), full(top = 3))
        // Large font scales move the value under the title instead of beside it
        val stackValue = activity.resources.configuration.fontScale > 1.35f
        // Values take the accent colour only on tappable rows that are not status values.
        val valueColor = if (action != null && !statusValue) accent else muted
        if (!value.isNullOrBlank() && stackValue) labels.addView(text(value, 14, valueColor), full(top = 3))
        row.addView(labels, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) })
        if (!value.isNullOrBlank() && !stackValue) row.addView(text(value, 14, valueColor), params(left = 6))
        if (action != null) {
            row.addView(glyph("forward", muted), LinearLayout.LayoutParams(dp(13), dp(13)).apply { marginStart = dp(5) })
            // The spoken label joins the non-null parts, so a row with a title and a value but no
            // note reads "title，value".
            row.makeAction(listOfNotNull(title, note, value).joinToString("，"), 8, action)
        }
        parent.addView(row, full())
    }

    /**
     * Returns a padded column that is not attached to the screen, for the caller to place in a
     * dialog.
     */
    fun dialogBody(): LinearLayout = column().also { it.pad(12, 8, 12, 8) }

    /**
     * A 48dp touch target around a 20dp glyph, labelled through makeAction.
     */
    private fun iconButton(icon: String, label: String, action: () -> Unit): FrameLayout =
        FrameLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
            addView(glyph(icon, muted), FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
            makeAction(label, 24, action)
        }

    /**
     * The ripple is drawn as a foreground masked by a rounded shape, so it keeps the corner radius
     * each caller passes.
     */
    private fun View.makeAction(label: String, radius: Int, action: () -> Unit) {
        contentDescription = label
        isFocusable = true
        foreground = ripple(shape(Color.WHITE, radius), true)
        setOnClickListener { action() }
    }

    /**
     * Font padding is off and 2dp of extra line spacing is added, so text sizes set the spacing
     * directly.
     */
    private fun text(label: String, size: Int, color: Int = muted, medium: Boolean = false, bold: Boolean = false): TextView =
        TextView(activity).apply {
            text = label
            textSize = size.toFloat()
            setTextColor(color)
            typeface = if (bold) Typeface.DEFAULT_BOLD else if (medium) Typeface.create("sans-serif-medium", Typeface.NORMAL) else Typeface.DEFAULT
            includeFontPadding = false
            setLineSpacing(dp(2).toFloat(), 1f)
        }

    /**
     * Glyphs are hidden from accessibility because the views that own them carry the labels.
     */
    private fun glyph(kind: String, color: Int): AccountGlyph =
        AccountGlyph(activity, kind, color).apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }

    private fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Every size passed to the helpers below is in dp and converted here.
     */
    private fun dp(value: Int) = Ui.dp(activity, value)

    private fun View.pad(left: Int, top: Int, right: Int, bottom: Int) =
        setPadding(dp(left), dp(top), dp(right), dp(bottom))

    /**
     * A wrap-content child with optional top and start margins.
     */
    private fun params(top: Int = 0, left: Int = 0) =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(top)
            marginStart = dp(left)
        }

    /**
     * A full-width child with optional top and bottom margins.
     */
    private fun full(top: Int = 0, bottom: Int = 0) =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(top)
            bottomMargin = dp(bottom)
        }

    /**
     * A border is a 1dp stroke, drawn only when a colour is given.
     */
    private fun shape(fill: Int, radius: Int, border: Int? = null) =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(radius).toFloat()
            if (border != null) setStroke(dp(1), border)
        }

    // With mask set, the shape only bounds the ripple and is not drawn as content
    private fun ripple(drawable: GradientDrawable, mask: Boolean = false) =
        RippleDrawable(ColorStateList.valueOf(0x202966AD), if (mask) null else drawable, if (mask) drawable else null)
}
