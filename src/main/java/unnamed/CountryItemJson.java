package unnamed;

import com.alibaba.intl.android.i18n.CountryChooserItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chosen place (country, state or city) as the i18n bridge hands it to the web page: its
 * code, name, flag icon and phone code.
 */
public class CountryItemJson extends JSONObject {

    public CountryItemJson(I18nPlugin plugin, CountryChooserItem item) throws JSONException {
        put("code", item.code);
        put("name", item.name);
        put("icon", item.icon);
        put("phoneCode", item.phoneCode);
    }
}
