/*
 * Carries display values for a home task panel; the header image may be null and the subtitle
 * defaults to empty.
 */
package unnamed

data class HomeTaskPanel(
    val heightRatio: Double,
    val welcomeText: String,
    val title: String,
    val headerImageUrl: String?,
    val subtitle: String = ""
) {

    fun getHeightRatioValue(): Double = heightRatio

    fun getWelcomeTextValue(): String = welcomeText

    fun getTitleText(): String = title

    fun getSubtitleText(): String = subtitle

    fun getHeaderImage(): String? = headerImageUrl

    fun hasWelcomeText(): Boolean = welcomeText.isNotEmpty()

    /**
     * True only when there is no welcome text but the subtitle is non-empty.
     */
    fun hasOnlySubtitle(): Boolean = !hasWelcomeText() && subtitle.isNotEmpty()
}
