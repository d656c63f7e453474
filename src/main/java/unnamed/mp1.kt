package unnamed

/** Obfuscated collection helper (ConversationSelector): the list in reverse order, oldest first. */
object mp1 {
    @JvmStatic
    fun <T> a1(list: List<T>): List<T> = list.asReversed()
}
