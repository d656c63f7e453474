/*
 * Pairs the string resource ID of a success message with its icon.
 */
package unnamed

import androidx.annotation.StringRes
import com.galnetra.work.mobilebind.MobileBindToastIcon

internal data class MobileBindSuccessToast(
    @StringRes val messageResId: Int,
    val icon: MobileBindToastIcon
)
