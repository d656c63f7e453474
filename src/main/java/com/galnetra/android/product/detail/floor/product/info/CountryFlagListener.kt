/*
 * Receives the result of a country-flag image fetch started by ProductInfoView and appends the
 * country to the owner's tvSupplierInfo text. Both callbacks first check that this instance is
 * still the owner's flagListener, so an answer from a request that a later refresh replaced is
 * dropped. On success, the bitmap is scaled to sizePx high and shown through an ImageSpan before
 * the uppercased country code. On failure, only the uppercased code is appended.
 */
package com.galnetra.android.product.detail.floor.product.info

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan

import com.alibaba.intl.android.picture.loader.IImageLoader
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams

internal class CountryFlagListener(
    private val sizePx: Int,
    private val owner: ProductInfoView,
    private val country: String,
) : IImageLoader.FetchedListener {

    override fun onFailed(
        key: BasicImageLoaderParams?,
        error: String?,
        e: Throwable?
    ) {
        if (owner.flagListener !== this) return
        val builder = SpannableStringBuilder(owner.tvSupplierInfo.text)
        if (builder.isNotEmpty()) {
            builder.append(" · ")
        }
        builder.append(country.uppercase())
        owner.tvSupplierInfo.text = builder
    }

    override fun onSuccess(key: BasicImageLoaderParams?, bitmap: Bitmap?) {
        if (bitmap == null || owner.flagListener !== this) {
            return
        }

        // Width keeps the bitmap's aspect ratio at the fixed height. For example, a 24x16 bitmap
        // with sizePx 36 gives ratio 1.5, w 54 and h 36. coerceAtLeast(1) keeps w positive,
        // because createScaledBitmap rejects a width of zero.
        val aspectRatio = bitmap.width.toFloat() / bitmap.height
        val w = (sizePx * aspectRatio).toInt().coerceAtLeast(1)
        val h = sizePx

        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)

        // ImageSpan draws the drawable at its bounds, so without setBounds it would take no size
        // in the text.
        val drawable = BitmapDrawable(owner.context.resources, scaledBitmap).apply {
            setBounds(0, 0, w, h)
        }

        // 把原有文本取出来再拼接
        val builder = SpannableStringBuilder(owner.tvSupplierInfo.text)

        if (builder.isNotEmpty()) {
            builder.append(" · ")
        }
        val start = builder.length
        builder.append("-") // 占位字符，由 ImageSpan 显示国旗
        builder.setSpan(
            ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE),
            start,
            start + 1,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        builder.append(" $country".uppercase())
        owner.tvSupplierInfo.text = builder
    }

}
