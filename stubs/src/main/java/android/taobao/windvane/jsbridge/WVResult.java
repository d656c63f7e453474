// Stand-in for WindVane's bridge result (android.taobao.windvane.jsbridge.WVResult): a JSON body with a "ret" code.
package android.taobao.windvane.jsbridge;

import org.json.JSONException;
import org.json.JSONObject;

public class WVResult {
    public static final String SUCCESS = "HY_SUCCESS";
    public static final String FAIL = "HY_FAILED";
    public static final String PARAM_ERR = "HY_PARAM_ERR";
    public static final String NO_HANDLER = "HY_NO_HANDLER";
    public static final WVResult RET_FAIL = new WVResult(FAIL);
    public static final WVResult RET_SUCCESS = new WVResult(SUCCESS);
    public static final WVResult RET_PARAM_ERR = new WVResult(PARAM_ERR);

    private String ret;
    private JSONObject data = new JSONObject();

    public WVResult() {
    }

    public WVResult(String ret) {
        this.ret = ret;
    }

    public void setResult(String ret) {
        this.ret = ret;
    }

    public void setSuccess() {
        this.ret = SUCCESS;
    }

    public String getResult() {
        return ret;
    }

    public void setData(JSONObject data) {
        if (data != null) {
            this.data = data;
        }
    }

    public JSONObject getData() {
        return data;
    }

    public void addData(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public String toJsonString() {
        try {
            JSONObject out = new JSONObject(data.toString());
            if (ret != null) {
                out.put("ret", ret);
            }
            return out.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
