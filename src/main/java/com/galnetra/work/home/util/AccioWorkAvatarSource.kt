/*
 * Closed set of avatar sources: none, an in-memory bitmap, a URL, text or inline SVG markup, so a
 * when over it can be exhaustive.
 */
package com.galnetra.work.home.util

import android.graphics.Bitmap

sealed interface AccioWorkAvatarSource {
    object EmptySource : AccioWorkAvatarSource
    data class Inline(val bitmap: Bitmap) : AccioWorkAvatarSource
    data class Remote(val url: String) : AccioWorkAvatarSource
    data class Text(val text: String) : AccioWorkAvatarSource
    data class SvgInline(val svgText: String) : AccioWorkAvatarSource
}
