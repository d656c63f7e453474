/*
 * Wraps a JSONObject as an AbilityResult. The no-argument constructor supplies a new, empty
 * object.
 */
package unnamed;

import com.alibaba.fastjson.JSONObject;

/**
 * Holder for a JSONObject
 */
public class JsonObjectHolder extends AbilityResult<JSONObject> {

    public JsonObjectHolder(JSONObject jsonObject) {
        super(jsonObject);
    }

    public JsonObjectHolder(){
        super(new JSONObject());
    }
}
