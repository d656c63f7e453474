// Stand-in for fastjson's value casts.
package com.alibaba.fastjson.util;

import com.alibaba.fastjson.JSONObject;

public class TypeUtils {

    /** Null stays null; numbers, numeric text and booleans become an Integer. */
    public static Integer castToInt(Object value) {
        JSONObject holder = new JSONObject();
        holder.put("v", value);
        return holder.getInteger("v");
    }
}
