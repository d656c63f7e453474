/*
 * Immutable data holder for one keyed floor item; the key is also passed to FloorKeyItem. Every
 * list defaults to empty, so callers never see null lists. The getters return the fields as they
 * are, except two that map attribute lists to name/value pairs.
 */
package unnamed

data class KeyAttributesItemModel(
    private val key: String,
    private val title: String?,
    private val attributes: List<Attribute> = emptyList(),
    private val capabilityTags: List<String> = emptyList(),
    private val customizationOptions: List<String> = emptyList(),
    private val deliveryAttrs: List<Attribute> = emptyList()
) : FloorKeyItem(key) {

    fun getKeyText(): String = key

    fun getTitleText(): String? = title

    /**
     * Each call builds a new list through createPair, in the same order as the attributes.
     */
    fun getAttributePairs(): List<Pair<String, String>> =
        attributes.map { it.attrName createPair it.attrValues }

    fun getAttributeList(): List<Attribute> = attributes

    fun getCapabilityTagList(): List<String> = capabilityTags

    fun getCustomizationOptionList(): List<String> = customizationOptions

    fun getDeliveryAttributePairs(): List<Pair<String, String>> =
        deliveryAttrs.map { it.attrName createPair it.attrValues }

    fun getDeliveryAttributeList(): List<Attribute> = deliveryAttrs
}
