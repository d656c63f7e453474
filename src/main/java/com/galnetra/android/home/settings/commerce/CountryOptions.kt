/*
 * Turns fixed lists of country and currency codes into choices for commerce settings: localized
 * names, flag URLs and a sorted option list. getCountryOptions names each country code through
 * getCountryName, then sorts by name for the device locale, so the order follows the user's
 * language, not the code list.
 */
package com.galnetra.android.home.settings.commerce

import android.content.res.Resources
import com.galnetra.android.app.R
import com.ali.user.mobile.icbu.register.util.CountryUtils
import java.text.Collator
import java.util.Currency
import java.util.Locale

object CountryOptions {

    /**
     * These properties have getters only, so each read returns the private list declared below.
     */
    val currencyCodes: List<String>
        get() = CURRENCY_CODES

    val countryCodes: List<String>
        get() = COUNTRY_CODES

    val popularCountries: List<String>
        get() = POPULAR_COUNTRIES

    fun getFlagUrl(code: String): String {
        return CountryUtils.getCountryFlagUrl(
            "https://s.alicdn.com/@u/mobile/g/common/flags/1.0.0/assets/",
            code
        )
    }

    fun getCountryName(
        countryCode: String,
        locale: Locale,
        resources: Resources
    ): String {
        // Chinese locales use app-provided names for these regions
        if (locale.language == "zh") {
            val nameId: Int
            // The value -1 marks codes without an app string; with zh, "HK" returns the resource
            // text while "JP" falls through.
            when (countryCode) {
                "HK" -> nameId = R.string.commerce_country_hk
                "MO" -> nameId = R.string.commerce_country_mo
                "TW" -> nameId = R.string.commerce_country_tw
                else -> {
                    nameId = -1
                }
            }
            if (nameId != -1) {
                return resources.getString(nameId)
            }
        }
        // Other codes, and every non-Chinese locale, use the JDK display name.
        return Locale("", countryCode).getDisplayCountry(locale)
    }

    fun getCountryOptions(
        resources: Resources,
    ): List<Option> {
        val locale = resources.configuration.locale
        // Collator orders names by the locale's rules rather than raw char values; the stable sort
        // keeps ties in code order.
        val collator = Collator.getInstance(locale)
        return COUNTRY_CODES.map { code ->
            Option(code, getCountryName(code, locale, resources))
        }.sortedWith { lhs, rhs ->
            collator.compare(lhs.name, rhs.name)
        }
    }

    fun getCurrencyName(code: String, locale: Locale): String {
        // Currency.getInstance throws IllegalArgumentException for a code it does not know.
        return Currency.getInstance(code).getDisplayName(locale)
    }

    data class Option(val code: String, val name: String)

    private val CURRENCY_CODES = listOf("USD", "EUR", "JPY", "KRW", "CNY")

    /**
     * Split on a single space, so the codes must be separated by exactly one space.
     */
    private val POPULAR_COUNTRIES = "US MX GB DE AU CA FR IT ES NL CH SE BE".split(" ")
    /**
     * trimIndent strips the indent and the blank edge lines; splitting on whitespace runs then
     * treats spaces and line breaks alike, leaving no empty entries.
     */
    private val COUNTRY_CODES = """
        AF AX AL DZ AS AD AO AI AQ AG AR AM AW AU AT AZ BH BD BB BY
        BE BZ BJ BM BT BO BA BW BV BR IO BN BG BF BI CV KH CM CA BQ
        KY CF TD CL CN CX CC CO KM CD CG CK CR CI HR CW CY CZ DK DJ
        DM DO EC EG SV GQ ER EE SZ ET FK FO FJ FI FR GF PF TF GA GM
        GE DE GH GI GR GL GD GP GU GT GG GN GW GY HT HM VA HN HK HU
        IS IN ID IQ IE IM IL IT JM JP JE JO KZ KE KI KW KG LA LV LB
        LS LR LY LI LT LU MO MG MW MY MV ML MT MH MQ MR MU YT MX FM
        MD MC MN ME MS MA MZ MM NA NR NP NL NC NZ NI NE NG NU NF MK
        MP NO OM PK PW PS PA PG PY PE PH PN PL PT PR QA RE RO RU RW
        BL SH KN LC MF VC WS SM ST SA SN RS SC SL SG SX SK SI SB SO
        ZA GS KR SS ES LK SR SJ SE CH TW TJ TZ TH BS TL TG TK TO TT
        TN TR TM TC TV UG UA AE GB US UM UY UZ VU VE VN VG VI WF EH
        YE ZM ZW
    """.trimIndent()
        .split("\\s+".toRegex())
}
