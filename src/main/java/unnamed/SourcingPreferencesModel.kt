/*
 * Holds optional currency, delivery target and time zone settings and converts them to and from a
 * map. Every value is trimmed and blank ones become null, whether read from a map, merged with a
 * fallback or written out. This means toMap never emits blank values.
 */
package unnamed

data class SourcingPreferencesModel(
    val currency: String? = null,
    val deliverTo: String? = null,
    val timeZone: String? = null,
) {
    // Blank or missing values are taken from the fallback model.
    fun withFallback(fallback: SourcingPreferencesModel) =
        SourcingPreferencesModel(currency.trimNonEmpty() ?: fallback.currency.trimNonEmpty(),
            deliverTo.trimNonEmpty() ?: fallback.deliverTo.trimNonEmpty(),
            timeZone.trimNonEmpty() ?: fallback.timeZone.trimNonEmpty())

    /**
     * currency " EUR " with deliverTo "  " gives {currency=EUR}; the blank deliverTo is left out.
     */
    fun toMap(): Map<String, String> = buildMap<String, String> {
        currency.trimNonEmpty()?.let { put("currency", it) }
        deliverTo.trimNonEmpty()?.let { put("deliverTo", it) }
        timeZone.trimNonEmpty()?.let { put("timeZone", it) }
    }

    companion object {
        /**
         * A null map, a missing key or a non-String value all give a null field.
         */
        fun fromMap(map: Map<*, *>?) = SourcingPreferencesModel(
            map?.get("currency").trimNonEmpty(),
            map?.get("deliverTo").trimNonEmpty(),
            map?.get("timeZone").trimNonEmpty(),
        )

        /**
         * " x " gives "x"; "   ", a number or null gives null.
         */
        private fun Any?.trimNonEmpty(): String? =
            (this as? String)?.trim()?.takeIf { it.isNotEmpty() }
    }
}
