/*
 * Normalizes names for display: nicknames are trimmed and replaced by a login id when blank, and
 * display names are reduced to initials.
 */
package unnamed

import java.util.Locale

/**
 * 昵称/显示名格式化工具。
 */
internal object NicknameFormatter {

    /**
     * 返回去除首尾空白后的昵称，为空时使用 [fallbackLoginId]。
     */
    fun nickOrFallback(nickName: String, fallbackLoginId: String): String {
        return trimNickName(nickName).ifEmpty { fallbackLoginId }
    }

    /**
     * 去除昵称首尾空白。
     */
    fun trimNickName(nickName: String): String {
        return nickName.trim()
    }

    /**
     * 取前 2 个单词的首字母并转为大写后拼接。
     */
    fun formatDisplayName(displayName: String): String {
        // Example: "  ada  lovelace byron " splits into three words and keeps two, giving "AL".
        // Blank input leaves no words, so the result is an empty string.
        return displayName.trim()
            .split(Regex("\\s+"))
            .filter(String::isNotEmpty)
            .take(2)
            .joinToString(separator = "") { raw ->
                raw.take(1).uppercase(Locale.ROOT)
            }
    }
}
