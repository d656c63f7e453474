/*
 * Chat item for a product or supplier search that builds a styled line once, on first use: a
 * search label, then the intent type and a query preview, each marked with a TagSpan.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.galnetra.work.aichat.model.ChatItem

data class ProductSupplierItem(
    val query: String,
    val intentType: String = "",
    val result: String
) : ChatItem() {

    override val cardSource: String
        get() = "cot"

    override val cardType: String
        get() = "product_supplier"

    val spanned: Spanned by lazy {
        val ssb = SpannableStringBuilder()
        // Only the exact value "supplier" picks SupplierSearch; a blank intent or any other value
        // gives ProductSearch.
        val sourceTag = if (intentType == "supplier") "SupplierSearch" else "ProductSearch"

        ssb.append(sourceTag)

        if (intentType.isNotEmpty()) {
            ssb.append(" ")
            val start = ssb.length
            ssb.append(intentType)
            ssb.setSpan(
                TagSpan(),
                start,
                ssb.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        if (query.isNotEmpty()) {
            ssb.append(" ")
            val start = ssb.length
            // Longer queries are cut to 40 characters plus an ellipsis, so a 50-character query
            // shows as 41 characters.
            val preview = if (query.length > 40) {
                query.take(40) + "…"
            } else query
            ssb.append(preview)
            ssb.setSpan(
                TagSpan(),
                start,
                ssb.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        ssb
    }
}
