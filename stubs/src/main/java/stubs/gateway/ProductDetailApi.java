// Stand-in gateway (stubs.gateway): product detail pages and the product chat hand-off. Products
// are published into its store with their first- and second-screen floors and their supplier; a
// detail call answers the stored screen ({"data":{"floorViews":[...]}}), an unknown product is
// refused; the first screen also names the supplier ("supplierInfo": supplierAliId, supplierName)
// and the caller's chat token for the product. Chat distribution (signed-in buyers only) gives the
// product's supplier and that chat token, one per buyer (or guest) and product.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ProductDetailApi implements GatewayApi {
    public static final String FIRST_SCREEN = "mtop.alibaba.intl.buyeragent.product.detail.firstscreen";
    public static final String SECOND_SCREEN = "mtop.alibaba.intl.buyeragent.product.detail.second";
    public static final String CHAT_DISTRIBUTE = "mtop.alibaba.intl.accio.chat.distribute";

    static void registerAll(GatewayServer gateway) {
        ProductDetailApi api = new ProductDetailApi();
        gateway.register(FIRST_SCREEN, api);
        gateway.register(SECOND_SCREEN, api);
        gateway.register(CHAT_DISTRIBUTE, api);
    }

    private static final class Product {
        JSONArray firstFloors;
        JSONArray secondFloors;
        long supplierAliId;
        String supplierName;
        String accountId;
    }

    private final Map<String, Product> products = new ConcurrentHashMap<>();
    private final Map<String, String> chatTokens = new ConcurrentHashMap<>();

    public void publish(String productId, JSONArray firstFloors, JSONArray secondFloors,
                        long supplierAliId, String supplierName, String accountId) {
        Product product = new Product();
        product.firstFloors = firstFloors;
        product.secondFloors = secondFloors;
        product.supplierAliId = supplierAliId;
        product.supplierName = supplierName;
        product.accountId = accountId;
        products.put(productId, product);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        if (CHAT_DISTRIBUTE.equals(call.api)) {
            String buyer = call.requireUser();
            Product product = find(call.requireParam("bizId"));
            JSONObject result = new JSONObject();
            result.put("chatToken", chatToken(buyer, call.param("bizId")));
            result.put("supplierAliId", product.supplierAliId);
            result.put("supplierName", product.supplierName);
            result.put("accountId", product.accountId);
            return wrap(result);
        }
        Product product = find(call.requireParam("productId"));
        JSONObject screen = new JSONObject();
        screen.put("floorViews", FIRST_SCREEN.equals(call.api) ? product.firstFloors : product.secondFloors);
        if (FIRST_SCREEN.equals(call.api)) {
            JSONObject supplier = new JSONObject();
            supplier.put("supplierAliId", product.supplierAliId);
            supplier.put("supplierName", product.supplierName);
            screen.put("supplierInfo", supplier);
            screen.put("chatToken", chatToken(call.userId, call.param("productId")));
        }
        return wrap(screen);
    }

    private String chatToken(String buyer, String productId) {
        return chatTokens.computeIfAbsent(buyer + "/" + productId, k -> UUID.randomUUID().toString());
    }

    private Product find(String productId) throws GatewayError {
        Product product = products.get(productId);
        if (product == null) {
            throw new GatewayError("FAIL_BIZ_PRODUCT_NOT_FOUND", "product not found: " + productId);
        }
        return product;
    }

    private static JSONObject wrap(JSONObject value) {
        JSONObject data = new JSONObject();
        data.put("data", value);
        return data;
    }
}
