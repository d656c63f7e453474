// Stand-in gateway (stubs.gateway): the coupon scan's source config (mtop.alibaba.accio.couponscan.config,
// a call name of this build's own, see unnamed.CouponRepository): which "src" values of a scanned
// openapp link are coupons. Sources are kept in its store by their key, each with its aliases, its
// biz and, for a coupon ("subscription_coupon"), the store product and the coupon code it redeems;
// a query answers them all as the page config the app's parser reads: {"data": {"component": [{
// "componentName": "srcSchemaMap", "componentData": {"srcSchemaMap": {src: {"aliases", "query":
// {"biz"}, "androidQuery": {"id", "coupon"}}}}}]}}. Empty by default (no component).
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CouponScanConfigApi implements GatewayApi {
    public static final String NAME = "mtop.alibaba.accio.couponscan.config";
    public static final String COUPON_BIZ = "subscription_coupon";

    /** src key -> its entry, in key order. */
    private final Map<String, JSONObject> sources = new TreeMap<>();

    /** Keeps (or replaces) a coupon source: scanning it redeems [couponCode] on the store product [productId]. */
    public synchronized void putCouponSource(String src, List<String> aliases, String productId, String couponCode) {
        JSONObject androidQuery = new JSONObject();
        androidQuery.put("id", productId);
        androidQuery.put("coupon", couponCode);
        put(src, aliases, COUPON_BIZ).put("androidQuery", androidQuery);
    }

    /** Keeps (or replaces) a source of another biz (not a coupon). */
    public synchronized void putSource(String src, List<String> aliases, String biz) {
        put(src, aliases, biz);
    }

    private JSONObject put(String src, List<String> aliases, String biz) {
        JSONObject query = new JSONObject();
        query.put("biz", biz);
        JSONObject entry = new JSONObject();
        entry.put("aliases", new JSONArray(new java.util.ArrayList<Object>(aliases)));
        entry.put("query", query);
        sources.put(src, entry);
        return entry;
    }

    @Override
    public synchronized JSONObject call(GatewayCall call) {
        JSONObject page = new JSONObject();
        JSONArray components = new JSONArray();
        if (!sources.isEmpty()) {
            JSONObject componentData = new JSONObject();
            componentData.put("srcSchemaMap", new JSONObject(new java.util.LinkedHashMap<String, Object>(sources)));
            JSONObject component = new JSONObject();
            component.put("componentName", "srcSchemaMap");
            component.put("componentData", componentData);
            components.add(component);
        }
        page.put("component", components);
        JSONObject data = new JSONObject();
        data.put("data", page);
        return data;
    }
}
