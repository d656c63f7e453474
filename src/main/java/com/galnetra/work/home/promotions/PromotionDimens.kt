package com.galnetra.work.home.promotions

import android.content.Context

/** Density pixels of the task-card sheet's fixed measures, rounded to whole pixels. */
internal fun dp(context: Context, value: Int): Int =
    (value * context.resources.displayMetrics.density + 0.5f).toInt()
