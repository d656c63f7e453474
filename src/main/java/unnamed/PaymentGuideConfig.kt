package unnamed

/**
 * 付款指导配置
 *
 * @param body 内容文本
 * @param buttonTitle 按钮文本
 */
data class PaymentGuideConfig(
    val body: String,
    val buttonTitle: String
)
