// Stand-in for fastjson's ValueFilter: replaces each member's value as an object is written.
package com.alibaba.fastjson.serializer;

public interface ValueFilter extends SerializeFilter {
    Object process(Object object, String name, Object value);
}
