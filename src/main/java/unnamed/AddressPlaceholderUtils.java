/*
 * Chooses the hint text for address form fields from string resources, based on a country code.
 * Each of the four getters first loads a generic resource. It replaces that resource only when the
 * code matches one of the country constants that getter handles, so any other code keeps the
 * generic hint. The getters share no state. Each needs a ParentBaseFragment to resolve strings and
 * a non-null country, because a Java switch on a null String throws NullPointerException.
 */
package unnamed;

import android.alibaba.support.base.fragment.ParentBaseFragment;

import com.galnetra.android.app.R;

/**
 * Holds only static members. Codes are compared as exact, case-sensitive strings, so "us" or " US"
 * fall to the default branch of every getter.
 */
public class AddressPlaceholderUtils {
    /**
     * Handles only CA and US. For "DE" the result is the new_address_form_address1_placeholder
     * resource. The generic resource is always loaded first, even when a case then replaces it.
     */
    public static String getAddress1Placeholder(ParentBaseFragment context, String country) {
        String address1Placeholder = context.getString(R.string.new_address_form_address1_placeholder);

        switch (country) {
            default:
                break;
            case AddressPlaceholderUtils.COUNTRY_CA:
               address1Placeholder = context.getString(R.string.address_form_address1_ca_placeholder_ca);
                break;
            case AddressPlaceholderUtils.COUNTRY_US:
                address1Placeholder = context.getString(R.string.address_form_address1_ca_placeholder_us);
                break;
        }

        return address1Placeholder;
    }

    /**
     * Works like the address1 getter but with the address2 resources. CA and US get their own
     * hint, and every other code gets new_address_form_address2_placeholder.
     */
    public static String getAddress2Placeholder(ParentBaseFragment context, String country) {
        String address2Placeholder = context.getString(R.string.new_address_form_address2_placeholder);

        switch (country) {
            default:
                break;
            case AddressPlaceholderUtils.COUNTRY_CA:
                address2Placeholder = context.getString(R.string.address_form_address2_ca_placeholder_ca);
                break;
            case AddressPlaceholderUtils.COUNTRY_US:
                address2Placeholder = context.getString(R.string.address_form_address2_ca_placeholder_us);
                break;
        }

        return address2Placeholder;
    }

    /**
     * Only BH and CA override the generic province hint. US is not listed here, so "US" returns
     * address_form_province_placeholder.
     */
    public static String getProvincePlaceholder(ParentBaseFragment context, String country) {
        String provincePlaceholder = context.getString(R.string.address_form_province_placeholder);

        switch (country) {
            default:
                break;
            case AddressPlaceholderUtils.COUNTRY_BH:
                provincePlaceholder = context.getString(R.string.address_form_province_placeholder_bh);
                break;
            case AddressPlaceholderUtils.COUNTRY_CA:
                provincePlaceholder = context.getString(R.string.address_form_province_placeholder_ca);
                break;
        }

        return provincePlaceholder;
    }

    /**
     * Covers eighteen codes, the widest set of the four getters; BH is not among them. For
     * example, "JP" yields address_form_zipcode_placeholder_jp, while "BH" keeps
     * address_form_zipcode_placeholder.
     */
    public static String getZipcodePlaceholder(ParentBaseFragment context, String country) {
        String zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder);

        switch (country) {
            default:
                break;
            case AddressPlaceholderUtils.COUNTRY_US:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_us);
                break;
            // UK and GB are separate cases with separate resources, so each code gets its own hint
            // rather than sharing one.
            case AddressPlaceholderUtils.COUNTRY_UK:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_uk);
                break;
            case AddressPlaceholderUtils.COUNTRY_AU:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_au);
                break;
            case AddressPlaceholderUtils.COUNTRY_IT:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_it);
                break;
            case AddressPlaceholderUtils.COUNTRY_FR:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_fr);
                break;
            case AddressPlaceholderUtils.COUNTRY_DE:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_de);
                break;
            case AddressPlaceholderUtils.COUNTRY_MY:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_my);
                break;
            case AddressPlaceholderUtils.COUNTRY_ES:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_es);
                break;
            case AddressPlaceholderUtils.COUNTRY_TH:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_th);
                break;
            case AddressPlaceholderUtils.COUNTRY_ID:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_id);
                break;
            case AddressPlaceholderUtils.COUNTRY_KR:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_kr);
                break;
            case AddressPlaceholderUtils.COUNTRY_JP:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_jp);
                break;
            case AddressPlaceholderUtils.COUNTRY_VN:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_vn);
                break;
            case AddressPlaceholderUtils.COUNTRY_PH:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_ph);
                break;
            case AddressPlaceholderUtils.COUNTRY_NZ:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_nz);
                break;
            case AddressPlaceholderUtils.COUNTRY_CA:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_ca);
                break;
            case AddressPlaceholderUtils.COUNTRY_NL:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_nl);
                break;
            case AddressPlaceholderUtils.COUNTRY_GB:
                zipcodePlaceholder = context.getString(R.string.address_form_zipcode_placeholder_gb);
                break;
        }

        return zipcodePlaceholder;
    }


    /**
     * These must stay compile-time String constants because the getters use them as case labels.
     * Replacing one with a non-constant expression stops the switches from compiling.
     */
    public static final String COUNTRY_BH = "BH";      // Bahrain
    public static final String COUNTRY_US = "US";      // US
    public static final String COUNTRY_UK = "UK";      // UK
    public static final String COUNTRY_GB = "GB";      // United Kingdom
    public static final String COUNTRY_AU = "AU";      // Australia
    public static final String COUNTRY_IT = "IT";      // Italy
    public static final String COUNTRY_FR = "FR";      // France
    public static final String COUNTRY_DE = "DE";      // Deutschland
    public static final String COUNTRY_MY = "MY";      // Malaysia
    public static final String COUNTRY_ES = "ES";      // Spain
    public static final String COUNTRY_TH = "TH";      // Thailand
    public static final String COUNTRY_ID = "ID";      // Indonesia
    public static final String COUNTRY_KR = "KR";      // Korea
    public static final String COUNTRY_JP = "JP";      // Nihon
    public static final String COUNTRY_VN = "VN";      // Viet Nam
    public static final String COUNTRY_PH = "PH";      // The Philippines
    public static final String COUNTRY_NZ = "NZ";      // New Zealand
    public static final String COUNTRY_CA = "CA";      // Canada
    public static final String COUNTRY_NL = "NL";      // Nederland

}
