/*
 * JSON-backed model that adds only constructors to JsonObjectHolder.
 */
package unnamed;

import com.alibaba.fastjson.JSONObject;

public class JsonModel extends JsonObjectHolder {
    public JsonModel() {
    }

    public JsonModel(JSONObject jsonObject) {
        super(jsonObject);
    }
}
