package com.welrenor.mobile.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.Window
import android.view.WindowInsets

/** The light "glass" look shared by the screens built in code: dark ink on pale, rounded fills. */
internal object AccountGlass {
    val ink = 0xFF172230.toInt()
    val muted = 0xFF526887.toInt()
    /** Hairline dividers between rows of a card. */
    val line = 0x1F172230

    /** A new drawable each call, so callers may tint or resize their own copy. */
    fun surface(radiusPx: Int): GradientDrawable = GradientDrawable().apply {
        setColor(0xE6FFFFFF.toInt())
        cornerRadius = radiusPx.toFloat()
        setStroke(1, 0xF2FFFFFF.toInt())
    }

    /** The page background: a soft blue-to-mint wash behind the glass cards. */
    fun aurora(): Drawable = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(0xFFE6EEFB.toInt(), 0xFFF1EFFA.toInt(), 0xFFE7F4F0.toInt()),
    )

    fun settingsBackground(): Drawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(0xFFF3F6FA.toInt(), 0xFFE9EFF6.toInt()),
    )

    /**
     * Lets an edge-to-edge settings root draw under a see-through navigation bar and pads its
     * bottom by the bar's height, keeping the other padding as it is.
     */
    fun fitSettingsNavigation(window: Window, root: View) {
        window.isNavigationBarContrastEnforced = false
        root.setOnApplyWindowInsetsListener { view, insets ->
            val bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottom)
            insets
        }
        root.requestApplyInsets()
    }
}
