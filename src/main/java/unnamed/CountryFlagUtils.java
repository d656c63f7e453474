package unnamed;

import java.util.Locale;

/**
 * Where a country's flag image is served, by its two-letter code.
 */
public class CountryFlagUtils {

    public static final String FLAG_BASE_URL = "https://u.alicdn.com/mobile/g/common/flags/1.0.0/assets/";

    public static String getFlagUrl(String countryCode) {
        if (countryCode == null || countryCode.isEmpty()) {
            return null;
        }
        return FLAG_BASE_URL + countryCode.toLowerCase(Locale.ENGLISH) + ".png";
    }
}
