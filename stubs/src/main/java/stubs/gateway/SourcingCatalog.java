// Stand-in gateway (stubs.gateway): what the stand-in agent finds for the rc commands
// sourcing.search_page and sourcing.find_similar (see WsGateway). Products and suppliers are added
// to its catalog per channel; an item matches a query when its name holds one of the query's words
// (any case). search_page answers one page ("page" from 1, "pageSize") of the matches of the
// scenario ("product" / "supplier") in "channelId" (every channel when absent); find_similar answers
// the first page of the products that share a word with the named product's name, itself left out.
// The answer is a search result as the chat's sourcing slot reads it: {"query", "pagedSearch":
// {"scenario"}, "results": [{"channelId", "totalCount", "pageSize", "products" | "suppliers"}]}.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SourcingCatalog {
    private static final int DEFAULT_PAGE_SIZE = 20;

    /** scenario -> channelId -> items, in the order added. */
    private final Map<String, Map<String, List<JSONObject>>> items = new LinkedHashMap<>();

    /** A product ({"productId", "productName", ...}) found in the channel. */
    public synchronized void addProduct(String channelId, JSONObject product) {
        add("product", channelId, product);
    }

    /** A supplier ({"companyId", "companyName", ...}) found in the channel. */
    public synchronized void addSupplier(String channelId, JSONObject supplier) {
        add("supplier", channelId, supplier);
    }

    private void add(String scenario, String channelId, JSONObject item) {
        items.computeIfAbsent(scenario, k -> new LinkedHashMap<>())
                .computeIfAbsent(channelId, k -> new ArrayList<>()).add(item);
    }

    static boolean handles(String event) {
        return event.equals("sourcing.search_page") || event.equals("sourcing.find_similar");
    }

    synchronized JSONObject run(String event, JSONObject params) throws GatewayError {
        String query = params.getString("query") == null ? "" : params.getString("query");
        if (event.equals("sourcing.find_similar")) {
            String productId = required(params, "productId");
            JSONObject reference = null;
            for (List<JSONObject> channel : items.getOrDefault("product", new LinkedHashMap<>()).values()) {
                for (JSONObject product : channel) {
                    if (productId.equals(product.getString("productId"))) {
                        reference = product;
                    }
                }
            }
            if (reference == null) {
                throw new GatewayError("NOT_FOUND", "no product " + productId);
            }
            return search("product", words(reference.getString("productName")), query, null, 1, DEFAULT_PAGE_SIZE, reference);
        }
        String scenario = required(params, "scenario");
        if (!scenario.equals("product") && !scenario.equals("supplier")) {
            throw new GatewayError("INVALID_PARAMS", "unknown scenario " + scenario);
        }
        int page = params.getIntValue("page") > 0 ? params.getIntValue("page") : 1;
        int pageSize = params.getIntValue("pageSize") > 0 ? params.getIntValue("pageSize") : DEFAULT_PAGE_SIZE;
        return search(scenario, words(query), query, params.getString("channelId"), page, pageSize, null);
    }

    private JSONObject search(String scenario, List<String> words, String query, String onlyChannel,
                              int page, int pageSize, JSONObject leaveOut) {
        String nameKey = scenario.equals("supplier") ? "companyName" : "productName";
        JSONArray results = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> channel : items.getOrDefault(scenario, new LinkedHashMap<>()).entrySet()) {
            if (onlyChannel != null && !onlyChannel.isEmpty() && !onlyChannel.equals(channel.getKey())) {
                continue;
            }
            List<JSONObject> matches = new ArrayList<>();
            for (JSONObject item : channel.getValue()) {
                if (item != leaveOut && shareAWord(words, item.getString(nameKey))) {
                    matches.add(item);
                }
            }
            JSONArray slice = new JSONArray();
            for (int i = (page - 1) * pageSize; i < Math.min(matches.size(), page * pageSize); i++) {
                slice.add(new JSONObject(matches.get(i)));
            }
            JSONObject result = new JSONObject();
            result.put("channelId", channel.getKey());
            result.put("totalCount", matches.size());
            result.put("pageSize", pageSize);
            result.put(scenario.equals("supplier") ? "suppliers" : "products", slice);
            results.add(result);
        }
        JSONObject pagedSearch = new JSONObject();
        pagedSearch.put("scenario", scenario);
        JSONObject answer = new JSONObject();
        answer.put("query", query);
        answer.put("pagedSearch", pagedSearch);
        answer.put("results", results);
        return answer;
    }

    /** The lower-case words (letters and digits) of a text. */
    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : (text == null ? "" : text).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static boolean shareAWord(List<String> words, String name) {
        List<String> nameWords = words(name);
        for (String word : words) {
            if (nameWords.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private static String required(JSONObject params, String name) throws GatewayError {
        String value = params.getString(name);
        if (value == null || value.trim().isEmpty()) {
            throw new GatewayError("INVALID_PARAMS", name + " is required");
        }
        return value;
    }
}
