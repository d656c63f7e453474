/*
 * Picks a default country and its currency for the device. resolveForDevice first maps the current
 * time zone ID to a country through a raw resource table. If that gives no country, it uses the
 * DefaultCountryApi lookup, but only when allowIpLookup is true. As a last resort it uses a
 * platform default. Every country it accepts must be in CountryOptions.countryCodes, and
 * currencyForCountry then turns that country into CNY, JPY, KRW, EUR or USD.
 */
package com.galnetra.android.home.settings.commerce

import android.alibaba.support.base.service.pojo.LBSCountryInfo
import android.content.Context
import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import java.util.Locale
import java.util.TimeZone
import unnamed.DefaultCountryApi

internal data class CommerceDefaults(
    val currency: String,
    val country: String,
) {
    companion object {
        private val euroCountryCodes: Set<String> = setOf(
            "AD", "AT", "AX", "BE", "BG", "BL", "CY", "DE", "EE", "ES", "FI", "FR", "GF", "GP", "GR", "HR",
            "IE", "IT", "LT", "LU", "LV", "MC", "ME", "MF", "MQ", "MT", "NL", "PM", "PT", "RE", "SI", "SK",
            "SM", "TF", "VA", "YT",
        )

        fun lookupDefaultCountry(): String? {
            return try {
                // Returns null on any exception, a null or unsuccessful response, or unparsable
                // data. Candidates are tried in order (CLDR code, then the Android and then the
                // Ali abbreviation), each trimmed and upper-cased, so " de " becomes "DE". The
                // first candidate that is a supported code wins.
                val response = DefaultCountryApi().defaultCountry ?: return null
                if (!response.isApiSuccess()) {
                    return null
                }
                val info = response.parseResponseDataAsObject(LBSCountryInfo::class.java)
                    ?: return null
                sequenceOf(
                    info.model?.cldrCountryCode,
                    info.androidCountryAbbr,
                    info.aliCountryAbbr,
                )
                    .mapNotNull { it?.normalizeCountryCode() }
                    .firstOrNull { it in CountryOptions.countryCodes }
            } catch (_: Exception) {
                null
            }
        }

        fun currencyForCountry(country: String): CommerceDefaults {
            // For example, "FR" is in the euro set and gives EUR, while "GB" is not listed
            // anywhere and falls through to USD.
            val currency = when {
                country == "CN" -> "CNY"
                country == "JP" -> "JPY"
                country == "KR" -> "KRW"
                country in euroCountryCodes -> "EUR"
                else -> "USD"
            }
            return CommerceDefaults(currency, country)
        }

        fun defaultForRegion(): CommerceDefaults {
            val isCnPlatform = SourcingBase.getInstance().runtimeContext.isAccioCnApp
            // Gives CN when the runtime context reports isAccioCnApp, otherwise US.
            val country = if (isCnPlatform) "CN" else "US"
            return currencyForCountry(country)
        }

        fun resolveForDevice(context: Context, allowIpLookup: Boolean): CommerceDefaults {
            val zoneId = TimeZone.getDefault().id
            // Each line is "<time zone id> <country code>".
            val country = context.resources.openRawResource(R.raw.commerce_timezone_countries)
                .bufferedReader()
                .useLines { lines ->
                    lines.firstOrNull { it.substringBefore(' ') == zoneId }?.substringAfter(' ')
                }
                ?.takeIf { it in CountryOptions.countryCodes }
            // A time zone match always wins; the lookup runs only when no supported zone match was
            // found and the caller allows it.
            val resolvedCountry = country ?: when {
                allowIpLookup -> lookupDefaultCountry()
                else -> null
            }
            // A null from both steps falls back to defaultForRegion, so the result is never null.
            return resolvedCountry?.let(::currencyForCountry) ?: defaultForRegion()
        }

        private fun String.normalizeCountryCode(): String {
            return trim().uppercase(Locale.ROOT)
        }
    }
}
