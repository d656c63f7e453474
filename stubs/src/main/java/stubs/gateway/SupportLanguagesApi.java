// Stand-in gateway (stubs.gateway): the languages the app may be switched to, in the order they
// were added to its store; an empty store answers an empty list.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class SupportLanguagesApi implements GatewayApi {
    public static final String NAME = "mtop.alibaba.intl.buyeragent.getSupportLanguages";

    private final JSONArray languages = new JSONArray();

    public synchronized void addLanguage(String language, String displayName) {
        JSONObject item = new JSONObject();
        item.put("language", language);
        item.put("displayName", displayName);
        languages.add(item);
    }

    @Override
    public synchronized JSONObject call(GatewayCall call) {
        JSONObject data = new JSONObject();
        data.put("languages", new JSONArray(languages));
        return data;
    }
}
