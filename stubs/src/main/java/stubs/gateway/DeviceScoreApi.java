// Stand-in gateway (stubs.gateway): the device score service. Benchmarks are rated into its store
// per device model; a query answers the model's score and the level its score falls in (80 and up
// HIGH_END, 50 and up MEDIUM_END, else LOW_END). A model never rated is refused.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceScoreApi implements GatewayApi {
    public static final String NAME = "mtop.international.appclient.deviceScore.get";

    private final Map<String, Float> scores = new ConcurrentHashMap<>();

    public void rate(String model, float score) {
        scores.put(model, score);
    }

    static String level(float score) {
        if (score >= 80) {
            return "HIGH_END";
        }
        return score >= 50 ? "MEDIUM_END" : "LOW_END";
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String model = call.requireParam("model");
        Float score = scores.get(model);
        if (score == null) {
            throw new GatewayError("FAIL_BIZ_MODEL_NOT_RATED", "no benchmark for " + model);
        }
        JSONObject data = new JSONObject();
        data.put("deviceLevel", level(score));
        data.put("deviceScore", String.valueOf(score));
        return data;
    }
}
