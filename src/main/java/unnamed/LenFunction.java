/*
 * Expression function "len": given exactly one argument, it returns that argument's length as a
 * decimal string. Strings, JSON arrays, JSON objects (entry count) and Lists are measured, e.g.
 * "abc" gives "3". Any other type, a null array or a wrong argument count gives null.
 */
package unnamed;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.android.dinamicx.DXRuntimeContext;

import java.util.List;

public class LenFunction extends BaseExprFunction {

    @Override
    public Object evalWithArgs(Object args[], DXRuntimeContext dxRuntimeContext) {
        if (args == null || args.length != 1) {
            return null;
        } else {
            Object firstObj = args[0];
            if (firstObj instanceof String) {
                return String.valueOf(((String) firstObj).length());
            } else if (firstObj instanceof JSONArray) {
                return String.valueOf(((JSONArray) firstObj).size());
            } else if (firstObj instanceof JSONObject) {
                return String.valueOf(((JSONObject) firstObj).size());
            } else if (firstObj instanceof List) {
                // A List is measured only when the context's h() is non-null; otherwise the result
                // is null.
                if (dxRuntimeContext.h() != null) {
                    return String.valueOf(((List) firstObj).size());
                } else {
                    return null;
                }
            }
            else {
                return null;
            }
        }
    }

    @Override
    public String getDxFunctionName() {
        return "len";
    }


}
