// Stand-in for fastjson's serializer: collects the JSON text of what is written to it.
package com.alibaba.fastjson.serializer;

import com.alibaba.fastjson.JSON;

public class JSONSerializer {
    private final StringBuilder out = new StringBuilder();

    public void write(Object object) {
        out.append(object == null ? "null" : JSON.toJSONString(object));
    }

    @Override
    public String toString() {
        return out.toString();
    }
}
