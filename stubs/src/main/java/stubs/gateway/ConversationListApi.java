// Stand-in gateway (stubs.gateway): conversation-list lookups. The store holds the product picture
// shown for each chat partner (by ali id) and the ali id bound to an account uid. The product call
// takes a JSON array of ali ids and answers {"object":{"list":[{"aliId","productPicUrl"}]}} for the
// partners it knows; the bind call answers {"data":{"aliId"}} or {"data":{}}.
package stubs.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConversationListApi implements GatewayApi {
    public static final String PRODUCT_INFO = "mtop.alibaba.icbu.im.conversation.product.info";
    public static final String BIND_QUERY = "mtop.alibaba.icbu.im.account.bind.query";

    private final Map<String, String> productPics = new ConcurrentHashMap<>();
    private final Map<String, String> boundAliIds = new ConcurrentHashMap<>();

    public void setProductPic(String targetAliId, String url) {
        productPics.put(targetAliId, url);
    }

    public void bind(String uid, String aliId) {
        boundAliIds.put(uid, aliId);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        JSONObject data = new JSONObject();
        if (BIND_QUERY.equals(call.api)) {
            JSONObject bound = new JSONObject();
            String aliId = boundAliIds.get(call.requireParam("uid"));
            if (aliId != null) {
                bound.put("aliId", aliId);
            }
            data.put("data", bound);
            return data;
        }
        call.requireParam("selfAliId");
        JSONArray ids;
        try {
            ids = JSON.parseArray(call.requireParam("targetAliIds"));
        } catch (RuntimeException e) {
            throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "targetAliIds is not a JSON array");
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < ids.size(); i++) {
            String aliId = ids.getString(i);
            String url = productPics.get(aliId);
            if (url != null) {
                JSONObject item = new JSONObject();
                item.put("aliId", aliId);
                item.put("productPicUrl", url);
                list.add(item);
            }
        }
        JSONObject object = new JSONObject();
        object.put("list", list);
        data.put("object", object);
        return data;
    }
}
