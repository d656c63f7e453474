// Stand-in gateway (stubs.gateway): the administrative division list behind the country chooser.
// Countries and their states and cities are added to its store; a call lists the countries, or the
// divisions directly under the division code it names. Each country carries the address of its flag
// ("icon"), an image this gateway serves (GET /flags/<code>.png); no flag artwork is held here, so a
// country's image is two bands coloured from the letters of its code.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DivisionApi implements GatewayApi {
    public static final String NAME = "mtop.alibaba.intl.i18n.administrative.division.list";
    static final String FLAGS = "/flags/";
    private static final String ROOT = "";

    private final Map<String, List<JSONObject>> children = new ConcurrentHashMap<>();
    private final GatewayServer gateway;

    DivisionApi(GatewayServer gateway) {
        this.gateway = gateway;
    }

    public void addCountry(String code, String name, String phoneCode, String currencyCode) {
        JSONObject country = division(code, name);
        country.put("phoneCode", phoneCode);
        country.put("currencyCode", currencyCode);
        add(ROOT, country);
    }

    /** A state under a country, or a city under a state. */
    public void addDivision(String parentCode, String code, String name) {
        add(parentCode, division(code, name));
    }

    /** The divisions directly under a country or state code (none when the code has none). */
    List<JSONObject> childrenOf(String code) {
        return new ArrayList<>(children.getOrDefault(code, new ArrayList<>()));
    }

    /** The code of the division (country or state) a state or city lies in, or null. */
    String parentOf(String code) {
        for (Map.Entry<String, List<JSONObject>> entry : children.entrySet()) {
            for (JSONObject division : entry.getValue()) {
                if (!entry.getKey().equals(ROOT) && code.equals(division.getString("code"))) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    private static JSONObject division(String code, String name) {
        JSONObject division = new JSONObject();
        division.put("code", code);
        division.put("name", name);
        return division;
    }

    private void add(String parent, JSONObject division) {
        children.computeIfAbsent(parent, key -> new CopyOnWriteArrayList<>()).add(division);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String type = call.requireParam("type");
        String parent;
        String title;
        switch (type) {
            case "COUNTRY":
                parent = ROOT;
                title = "Country/Region";
                break;
            case "STATE":
            case "CITY":
                parent = call.requireParam("divisionCode");
                title = type.equals("STATE") ? "State/Province" : "City";
                break;
            default:
                throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "unknown division type " + type);
        }
        JSONArray list = new JSONArray();
        for (JSONObject division : children.getOrDefault(parent, new ArrayList<>())) {
            JSONObject row = new JSONObject(division);
            if (parent.equals(ROOT)) {
                row.put("icon", "http://" + gateway.getHost() + FLAGS + division.getString("code") + ".png");
            }
            list.add(row);
        }
        JSONObject data = new JSONObject();
        data.put("title", title);
        data.put("list", list);
        return data;
    }

    /** GET /flags/<code>.png: the flag of a country of the store (PNG), 404 for another code. */
    void serveFlag(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(FLAGS.length());
        String code = name.endsWith(".png") ? name.substring(0, name.length() - 4) : "";
        boolean known = false;
        for (JSONObject country : children.getOrDefault(ROOT, new ArrayList<>())) {
            known |= code.equals(country.getString("code"));
        }
        byte[] body = new byte[0];
        if (known) {
            BufferedImage image = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 30; x++) {
                for (int y = 0; y < 20; y++) {
                    image.setRGB(x, y, (code.charAt(x < 15 ? 0 : code.length() - 1) * 0x9E3779B1) & 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
            exchange.getResponseHeaders().add("Content-Type", "image/png");
        }
        exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
