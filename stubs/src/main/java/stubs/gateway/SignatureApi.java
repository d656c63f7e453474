// Stand-in gateway (stubs.gateway): the web container's signature (mtop.aidc.nhci.desision.sign): the
// SHA-256 (hex) of the call's own parameters, "name=value" sorted by name and joined with "&".
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TreeSet;

public class SignatureApi implements GatewayApi {
    public static final String NAME = "mtop.aidc.nhci.desision.sign";

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        JSONObject data = new JSONObject();
        data.put("appKey", call.requireParam("appKey"));
        StringBuilder text = new StringBuilder();
        for (String name : new TreeSet<>(call.params.keySet())) {
            text.append(text.length() > 0 ? "&" : "").append(name).append('=').append(call.param(name));
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            data.put("signature", hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }
}
