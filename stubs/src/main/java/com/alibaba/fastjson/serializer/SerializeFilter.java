// Stand-in for fastjson's base of serialization filters.
package com.alibaba.fastjson.serializer;

public interface SerializeFilter {
}
