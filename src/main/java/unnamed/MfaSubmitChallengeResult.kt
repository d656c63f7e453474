package unnamed

import com.microsoft.identity.nativeauth.statemachine.results.MFASubmitChallengeResult

/**
 * 表示MFA身份验证操作结果的类。
 * 通用ErrorResult类的扩展，包含MFA特定属性
 *
 *  @property errorType 描述错误名称的字符串
 *  @property error 描述错误类型的字符串
 *  @property errorMessage 描述错误更多关联消息的字符串，可能为空或null
 *  @property correlationId API调用的相关ID
 *  @property exception 相关异常，可为null
 *  @property errorCodes 错误代码列表
 */
class MfaSubmitChallengeResult(
    override val errorType: String? = null,
    override val error: String? = null,
    override val errorMessage: String?,
    override val correlationId: String,
    override val errorCodes: List<Int>? = null,
    val subError: String? = null,
    override var exception: Exception? = null,
) : ErrorResultBase(errorType, error, errorMessage, correlationId, exception, errorCodes), MFASubmitChallengeResult {
    /**
     * 提供更有意义的标志，用于更好地处理无效（已使用）质询错误类型
     *
     * @return 分析操作是否结果为无效（已使用）质询错误类型
     */
    fun isInvalidChallenge(): Boolean {
        // The comparison is exact and case-sensitive. A null errorType, or any other casing or
        // spelling, returns false.
        return this.errorType == "invalid_challenge"
    }
}
