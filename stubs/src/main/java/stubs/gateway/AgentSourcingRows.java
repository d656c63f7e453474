// Stand-in (stubs.gateway): the stand-in agent's sourcing answers (WsGateway). Its store is a small
// shop floor of products and their suppliers on two channels (alibaba, 1688), stocked into the agent's
// SourcingCatalog so that the list page's further pages and "find similar" search the same goods.
// A prompt that asks to find or source goods (a word of SOURCING_WORDS) and names some the store holds
// (its words found in the store's product names, in the prompt's order, are the search's query) is
// answered the way the chat reads a sourcing result: the answer row's text has one ":::slot[id]" line
// per slot, and its finalize carries ext.contentSlots: [{"id", "data": the catalog's first page of the
// products matching the query, per channel}, {"id", "data": the same for the suppliers}]. Each product
// says which of the query's words it matches (recRationale.matchedRequirements / notMatchedRequirements).
// Any other prompt gets no sourcing answer (null).
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AgentSourcingRows {
    /** The words that make a prompt a sourcing request. */
    static final List<String> SOURCING_WORDS = Arrays.asList("find", "source", "sourcing", "search", "supplier", "suppliers");
    /** How many results of each channel the answer carries (the chat card shows six). */
    static final int PAGE_SIZE = 6;

    private AgentSourcingRows() {
    }

    /** A sourcing answer: the row's text (with its slot lines) and the ext its finalize carries. */
    static final class Answer {
        final String text;
        final JSONObject ext;

        Answer(String text, JSONObject ext) {
            this.text = text;
            this.ext = ext;
        }
    }

    /** channel, product id, name, price, moq, supplier id, supplier name, 1688 seller havana id (0 elsewhere). */
    private static final Object[][] STORE = {
            {"alibaba", "1600410001", "Canvas zip tote bag", "US$1.10", "500", "co-2201", "Yiwu Canvas Crafts", 0L},
            {"alibaba", "1600410002", "Cotton tote bag natural", "US$0.85", "1000", "co-2202", "Ningbo Cotton Goods", 0L},
            {"alibaba", "1600410003", "Jute tote bag laminated", "US$1.60", "300", "co-2203", "Dhaka Jute Works", 0L},
            {"alibaba", "1600410004", "Recycled canvas tote", "US$1.35", "500", "co-2201", "Yiwu Canvas Crafts", 0L},
            {"alibaba", "1600410005", "Heavy canvas tote bag", "US$2.05", "200", "co-2204", "Wenzhou Bag Factory", 0L},
            {"alibaba", "1600410006", "Foldable nylon shopping bag", "US$0.60", "2000", "co-2204", "Wenzhou Bag Factory", 0L},
            {"alibaba", "1600410007", "Canvas drawstring bag", "US$0.70", "1000", "co-2202", "Ningbo Cotton Goods", 0L},
            {"alibaba", "1600410008", "Printed canvas tote bag", "US$1.45", "300", "co-2201", "Yiwu Canvas Crafts", 0L},
            {"alibaba", "1600410009", "LED desk lamp dimmable", "US$6.80", "100", "co-2205", "Shenzhen Lighting Tech", 0L},
            {"alibaba", "1600410010", "Wireless earbuds", "US$4.90", "200", "co-2206", "Dongguan Audio", 0L},
            {"1688", "610020001", "Canvas tote bag blank", "¥4.20", "100", "co-3301", "Yiwu Haoyun Bags", 22010001L},
            {"1688", "610020002", "Thick canvas tote", "¥6.50", "50", "co-3302", "Cangnan Canvas Mill", 22010002L},
            {"1688", "610020003", "Bamboo desk lamp", "¥38.00", "20", "co-3303", "Anji Bamboo Crafts", 22010003L},
    };

    /** The 1688 sellers behind the store's 1688 products: havana id -> the seller's login id. */
    public static Map<Long, String> sellers() {
        Map<Long, String> sellers = new LinkedHashMap<>();
        for (Object[] row : STORE) {
            if ((Long) row[7] > 0L) {
                sellers.put((Long) row[7], "seller-" + row[5]);
            }
        }
        return sellers;
    }

    /** Puts the store's products and (once each) their suppliers into [catalog]. */
    static void stock(SourcingCatalog catalog) {
        List<String> suppliers = new ArrayList<>();
        for (Object[] row : STORE) {
            String channel = (String) row[0];
            JSONObject product = new JSONObject();
            product.put("productId", row[1]);
            product.put("productName", row[2]);
            product.put("picUrl", new JSONArray(Arrays.asList("https://img.invalid/" + row[1] + ".png")));
            product.put("price", row[3]);
            product.put("moq", row[4]);
            product.put("companyId", row[5]);
            product.put("companyName", row[6]);
            product.put("dataSource", "1688".equals(channel) ? "1688.com" : "Alibaba.com");
            if ((Long) row[7] > 0L) {
                product.put("mainAliId", String.valueOf(row[7]));
                product.put("chatOfferId", row[1]);
            }
            catalog.addProduct(channel, product);
            if (!suppliers.contains(channel + row[5])) {
                suppliers.add(channel + row[5]);
                JSONObject supplier = new JSONObject();
                supplier.put("companyId", row[5]);
                supplier.put("companyName", row[6]);
                supplier.put("dataSource", product.getString("dataSource"));
                catalog.addSupplier(channel, supplier);
            }
        }
    }

    /** The sourcing answer to [prompt] from [catalog] for [requestId], or null when it is no sourcing request. */
    static Answer answer(SourcingCatalog catalog, String prompt, String requestId) {
        List<String> words = SourcingCatalog.words(prompt);
        boolean asks = false;
        for (String word : words) {
            asks |= SOURCING_WORDS.contains(word);
        }
        List<String> vocabulary = new ArrayList<>();
        for (Object[] row : STORE) {
            vocabulary.addAll(SourcingCatalog.words((String) row[2]));
        }
        List<String> query = new ArrayList<>();
        for (String word : words) {
            if (vocabulary.contains(word) && !query.contains(word)) {
                query.add(word);
            }
        }
        if (!asks || query.isEmpty()) {
            return null;
        }
        String search = String.join(" ", query);
        JSONArray slots = new JSONArray();
        StringBuilder text = new StringBuilder("Here is what I found for \u201c").append(prompt).append("\u201d:\n");
        for (String scenario : new String[]{"product", "supplier"}) {
            JSONObject params = new JSONObject();
            params.put("scenario", scenario);
            params.put("query", search);
            params.put("pageSize", PAGE_SIZE);
            JSONObject data;
            try {
                data = catalog.run("sourcing.search_page", params);
            } catch (GatewayError e) {
                continue;
            }
            boolean found = false;
            for (Object result : data.getJSONArray("results")) {
                JSONArray items = ((JSONObject) result).getJSONArray(scenario + "s");
                found |= !items.isEmpty();
                for (Object item : items) {
                    if (scenario.equals("product")) {
                        rationale((JSONObject) item, query);
                    }
                }
            }
            if (!found) {
                continue;
            }
            String id = scenario + "s-" + requestId;
            JSONObject slot = new JSONObject();
            slot.put("id", id);
            slot.put("data", data);
            slots.add(slot);
            text.append("\n:::slot[").append(id).append("]\n");
        }
        JSONObject ext = new JSONObject();
        ext.put("contentSlots", slots);
        return new Answer(text.toString(), ext);
    }

    /** Which of the query's words [product]'s name holds, and which it lacks. */
    private static void rationale(JSONObject product, List<String> query) {
        List<String> name = SourcingCatalog.words(product.getString("productName"));
        JSONArray matched = new JSONArray();
        JSONArray missing = new JSONArray();
        for (String word : query) {
            (name.contains(word) ? matched : missing).add(word);
        }
        JSONObject rationale = new JSONObject();
        rationale.put("allMatched", missing.isEmpty());
        rationale.put("matchedRequirements", matched);
        rationale.put("notMatchedRequirements", missing);
        product.put("recRationale", rationale);
    }
}
