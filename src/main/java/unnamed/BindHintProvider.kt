package unnamed

/**
 * 绑定提示文本提供者
 * 根据业务规则生成绑定提示
 *
 * 规则：
 * - Cn 环境 + 手机号非空白 → 显示去除首尾空白后的手机号
 * - Cn 环境 + 手机号为空白 → 显示降级文案
 * - Cn 环境 + 手机号为 null → 不显示
 * - 非 Cn 环境 → 不显示
 */
object BindHintProvider {

    fun createBindHint(
        maskedMobile: String?,
        bindText: String,
        isCnApp: Boolean
    ): AccountMobileDisplay = when {
        // 非 Cn 环境：不显示提示
        !isCnApp -> AccountMobileDisplay(isVisible = false, text = "", canBind = false)

        // 无手机号：不显示提示
        maskedMobile == null -> AccountMobileDisplay(isVisible = false, text = "", canBind = false)

        // 手机号为空白：显示降级文案
        maskedMobile.trim().isEmpty() -> AccountMobileDisplay(
            isVisible = true,
            text = bindText,
            canBind = true
        )

        // 有手机号：显示手机号
        else -> AccountMobileDisplay(
            isVisible = true,
            text = maskedMobile.trim(),
            canBind = false
        )
    }
}
