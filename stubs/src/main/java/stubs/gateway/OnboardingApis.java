// Stand-in gateway (stubs.gateway): the agent-install onboarding offers. Campaigns are kept in its
// store by the link src that offers them; the query answers the src's campaign (shouldShow) until
// the signed-in account has given feedback on it, and feedback on a campaign the store does not
// hold is refused.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OnboardingApis implements GatewayApi {
    public static final String QUERY = "mtop.alibaba.intl.accio.adtrack.queryUserOnboardingActive";
    public static final String FEEDBACK = "mtop.alibaba.intl.accio.adtrack.feedbackUserOnboarding";

    private final Map<String, JSONObject> campaignsBySrc = new ConcurrentHashMap<>();
    private final Set<String> answered = ConcurrentHashMap.newKeySet();

    static void registerAll(GatewayServer gateway) {
        OnboardingApis apis = new OnboardingApis();
        gateway.register(QUERY, apis);
        gateway.register(FEEDBACK, apis);
    }

    /** Offers the campaign ({"id", "name", "content": [...]}) to links carrying this src. */
    public void addCampaign(String src, JSONObject campaign) {
        campaignsBySrc.put(src, campaign);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String user = call.requireUser();
        String src = call.requireParam("src");
        JSONObject campaign = campaignsBySrc.get(src);
        JSONObject data = new JSONObject();
        if (FEEDBACK.equals(call.api)) {
            String campaignId = call.requireParam("campaignId");
            if (campaign == null || !campaignId.equals(campaign.getString("id"))) {
                throw new GatewayError("FAIL_BIZ_CAMPAIGN_UNKNOWN", "no campaign " + campaignId + " for " + src);
            }
            answered.add(user + "|" + campaignId);
            data.put("data", true);
            return data;
        }
        boolean show = campaign != null && !answered.contains(user + "|" + campaign.getString("id"));
        data.put("shouldShow", show);
        if (show) {
            data.put("campaign", campaign);
        }
        return data;
    }
}
