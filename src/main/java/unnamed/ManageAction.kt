package unnamed

/**
 * One button of the reception-assistant overview card: tapping it sends [prompt] as the user's
 * message; [id] marks it consumed for the slot. The card reads them as actionId and text.
 */
data class ManageAction(
    val id: String,
    val label: String,
    val prompt: String,
) {
    val actionId: String get() = id
    val text: String get() = prompt
}
