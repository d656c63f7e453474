// Stand-in for fastjson's writer options. WriteMapNullValue writes null members; the others are
// accepted and change nothing here.
package com.alibaba.fastjson.serializer;

public enum SerializerFeature {
    WriteMapNullValue, DisableCircularReferenceDetect, WriteClassName
}
