/*
 * Receives the attribution result that TcBiz maps from the API's "result" JSON. Before mapping,
 * the static sanitizer checks the raw JSON and drops an agentMatch block whose fields are not
 * strings. After mapping, the caller stores the request's install id on the object.
 * validatedAgentMatchInstallId then compares the response id, the agentMatch id, the request id
 * and the caller's id, so it returns a value only once setRequestAppInstallId has been called with
 * the id that was sent.
 */
package com.alibaba.intl.android.tc.attribution.sdk.biz;

import com.alibaba.intl.android.tc.debug.TcLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AttrResponse {

    private String appInstallId;
    /**
     * Not part of the response JSON. TcBiz fills it from AttrParam.appInstallId right after
     * mapping.
     */
    private transient String requestAppInstallId;
    private String activateTimestamp;
    private String categoryId;
    private String channel;
    private String deviceId;
    private String keyword;
    private String kpi;
    private String landingTimeStamp;
    private String launchUrl;
    private String productId;
    private String trafficSceneType;
    private String apiVersion;
    private String traceId;
    private String src;
    private AgentMatch agentMatch;

    /**
     * Removes the agentMatch block when its fields do not have the expected string shape;
     * otherwise returns the input unchanged.
     */
    public static String sanitizedAttributionJson(String json) {
        try {
            // A null input becomes "", which org.json rejects with JSONException, so a null input
            // comes back as null from the catch below.
            JSONObject root = new JSONObject(json == null ? "" : json);
            // Without an agentMatch key, the original string is returned untouched and is not
            // re-serialized.
            if (!root.has("agentMatch")) {
                return json;
            }
            JSONObject agentMatch = root.optJSONObject("agentMatch");
            // agentType and autoSend must be present as strings. appInstallId (at root and in
            // agentMatch) and query may be absent, but if present they must be strings. A JSON
            // null is JSONObject.NULL, not a String, so
            // {"agentMatch":{"agentType":"a","autoSend":true}} and "query":null are both rejected.
            boolean valid = agentMatch != null
                    && agentMatch.opt("agentType") instanceof String
                    && agentMatch.opt("autoSend") instanceof String
                    && (!root.has("appInstallId") || root.opt("appInstallId") instanceof String)
                    && (!agentMatch.has("appInstallId") || agentMatch.opt("appInstallId") instanceof String)
                    && (!agentMatch.has("query") || agentMatch.opt("query") instanceof String);
            if (valid) {
                return json;
            }
            // Only agentMatch is removed; a non-string root appInstallId stays in the output. The
            // rebuilt string may order keys differently from the input.
            root.remove("agentMatch");
            TcLog.d("[AW_AGENT_MATCH] stage=response_parse result=rejected reason=invalid_shape");
            return root.toString();
        } catch (JSONException ignored) {
            // Unparseable text is passed through as-is, leaving the mapper to handle it.
            return json;
        }
    }

    public AttrResponse() {
    }

    public String getAppInstallId() {
        return appInstallId;
    }

    public String getActivateTimestamp() {
        return activateTimestamp;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getChannel() {
        return channel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getKpi() {
        return kpi;
    }

    public String getLandingTimeStamp() {
        return landingTimeStamp;
    }

    public String getLaunchUrl() {
        return launchUrl;
    }

    public String getProductId() {
        return productId;
    }

    public String getTrafficSceneType() {
        return trafficSceneType;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSrc() {
        return src;
    }

    public AgentMatch getAgentMatch() {
        return agentMatch;
    }

    public String getRequestAppInstallId() {
        return requestAppInstallId;
    }

    public void setAppInstallId(String appInstallId) {
        this.appInstallId = appInstallId;
    }

    public void setActivateTimestamp(String activateTimestamp) {
        this.activateTimestamp = activateTimestamp;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setKpi(String kpi) {
        this.kpi = kpi;
    }

    public void setLandingTimeStamp(String landingTimeStamp) {
        this.landingTimeStamp = landingTimeStamp;
    }

    public void setLaunchUrl(String launchUrl) {
        this.launchUrl = launchUrl;
    }

    public void setAgentMatch(AgentMatch agentMatch) {
        this.agentMatch = agentMatch;
    }

    public void setRequestAppInstallId(String requestAppInstallId) {
        this.requestAppInstallId = requestAppInstallId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setTrafficSceneType(String trafficSceneType) {
        this.trafficSceneType = trafficSceneType;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    /**
     * Typed as the sanitizer expects: every field is a string, because non-string shapes are
     * stripped before mapping.
     */
    public static class AgentMatch {
        private String agentType;
        private String autoSend;
        private String appInstallId;
        private String query;

        public String getAgentType() {
            return agentType;
        }

        public String getAutoSend() {
            return autoSend;
        }

        public String getAppInstallId() {
            return appInstallId;
        }

        public String getQuery() {
            return query;
        }

        public void setAgentType(String agentType) {
            this.agentType = agentType;
        }

        public void setAutoSend(String autoSend) {
            this.autoSend = autoSend;
        }

        public void setAppInstallId(String appInstallId) {
            this.appInstallId = appInstallId;
        }

        public void setQuery(String query) {
            this.query = query;
        }
    }

    /**
     * Returns the install id only when the response, the request and the given id all agree on it.
     */
    public String validatedAgentMatchInstallId(String installId) {
        // No agentMatch means no agent install id is vouched for, so the result is null.
        AgentMatch match = agentMatch;
        if (match == null) {
            return null;
        }
        String agentInstallId = match.getAppInstallId();
        // The top-level id takes priority; the agentMatch id is used only when the top-level one
        // is null.
        String expected = appInstallId != null ? appInstallId : agentInstallId;
        // A blank id such as "  " is never returned.
        if (expected == null || expected.trim().isEmpty()) {
            return null;
        }
        // Example: top-level "A", request "A", caller "A", and agentMatch id null or "A" returns
        // "A". An agentMatch id of "B", or a null request id (never set), returns null.
        if (expected.equals(requestAppInstallId)
                && expected.equals(installId)
                && (agentInstallId == null || expected.equals(agentInstallId))) {
            return expected;
        }
        return null;
    }

    @Override
    public String toString() {
        // Lists the scalar response fields only; agentMatch and the request id are not printed.
        return "AttrResponse{" +
                "activateTimestamp='" + activateTimestamp + '\'' +
                ", appInstallId='" + appInstallId + '\'' +
                ", categoryId='" + categoryId + '\'' +
                ", channel='" + channel + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", keyword='" + keyword + '\'' +
                ", kpi='" + kpi + '\'' +
                ", landingTimeStamp='" + landingTimeStamp + '\'' +
                ", launchUrl='" + launchUrl + '\'' +
                ", productId='" + productId + '\'' +
                ", trafficSceneType='" + trafficSceneType + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", traceId='" + traceId + '\'' +
                ", src='" + src + '\'' +
                '}';
    }
}
