/*
 * Bundles a title, an optional subtitle, a list of items, an optional layout resource with a View
 * binder, and a dismiss callback.
 */
package unnamed

import android.view.View
import androidx.annotation.LayoutRes

data class AccioInquiryInfoDialogConfig(
    val title: String,
    val subtitle: String? = null,
    val items: List<InfoItem>,
    @LayoutRes val bottomExtensionLayoutRes: Int? = null,
    val bottomExtensionBinder: ((View) -> Unit)? = null,
    val onDismiss: (() -> Unit)? = null
)
