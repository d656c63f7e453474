package android.alibaba.support.base.service.pojo;

import android.text.TextUtils;

/**
 * The country a location (or, without one, the request itself) resolves to.
 */
public class LBSCountryInfo {
    public String aliCountryAbbr;
    public String aliCountryFullName;
    public String androidCountryAbbr;
    public Model model;

    public static class Model {
        public String cldrCountryCode;
        public String countryName;
    }

    /** Older answers carry the country only in model or as the Android code; fills the ali fields from them. */
    public void mapCompat() {
        if (TextUtils.isEmpty(aliCountryAbbr)) {
            aliCountryAbbr = model != null && !TextUtils.isEmpty(model.cldrCountryCode)
                    ? model.cldrCountryCode : androidCountryAbbr;
        }
        if (TextUtils.isEmpty(aliCountryFullName) && model != null) {
            aliCountryFullName = model.countryName;
        }
    }
}
