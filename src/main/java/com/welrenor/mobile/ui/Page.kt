package com.welrenor.mobile.ui

import android.widget.LinearLayout
import android.widget.ScrollView

/** A scrollable page and its content column. */
class Page(val scroll: ScrollView, val column: LinearLayout)
