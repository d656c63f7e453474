package com.alibaba.hermes.im.util.ktext

import android.view.View

/** The px size of [value] dp on this view's screen. */
fun View.dp(value: Int): Int = Math.round(value * resources.displayMetrics.density)
