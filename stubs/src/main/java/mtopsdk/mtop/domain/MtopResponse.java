// Stand-in for the mtop SDK's response. The gateway body is JSON:
// {"api":..., "v":..., "ret":["CODE::message"], "data":{...}}; parseJsonByte() reads it.
package mtopsdk.mtop.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import mtopsdk.mtop.util.ErrorConstant;
import mtopsdk.mtop.util.MtopStatistics;

public class MtopResponse {
    private String api;
    private String v;
    private String retCode;
    private String retMsg;
    private byte[] bytedata;
    private JSONObject dataJsonObject;
    private Map<String, List<String>> headerFields;
    private int responseCode;
    private MtopStatistics mtopStat;

    public MtopResponse(String api, String v, String retCode, String retMsg) {
        this.api = api;
        this.v = v;
        this.retCode = retCode;
        this.retMsg = retMsg;
    }

    /** Reads api, v, ret and data from the body; a missing or broken body gives JSONDATA_BLANK. */
    public void parseJsonByte() {
        try {
            JSONObject body = new JSONObject(new String(bytedata, StandardCharsets.UTF_8));
            api = body.optString("api", api);
            v = body.optString("v", v);
            JSONArray ret = body.optJSONArray("ret");
            String first = ret != null && ret.length() > 0 ? ret.getString(0) : "";
            int split = first.indexOf("::");
            retCode = split >= 0 ? first.substring(0, split) : first;
            retMsg = split >= 0 ? first.substring(split + 2) : "";
            dataJsonObject = body.optJSONObject("data");
        } catch (Exception e) {
            retCode = ErrorConstant.ERRCODE_JSONDATA_BLANK;
            retMsg = "response body is not gateway json";
        }
    }

    public boolean isApiSuccess() {
        return ErrorConstant.isSuccess(retCode);
    }

    public String getApi() {
        return api;
    }

    public String getV() {
        return v;
    }

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public void setRetMsg(String retMsg) {
        this.retMsg = retMsg;
    }

    public byte[] getBytedata() {
        return bytedata;
    }

    public void setBytedata(byte[] bytedata) {
        this.bytedata = bytedata;
    }

    public JSONObject getDataJsonObject() {
        return dataJsonObject;
    }

    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }

    public void setHeaderFields(Map<String, List<String>> headerFields) {
        this.headerFields = headerFields;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public MtopStatistics getMtopStat() {
        return mtopStat;
    }

    public void setMtopStat(MtopStatistics mtopStat) {
        this.mtopStat = mtopStat;
    }
}
