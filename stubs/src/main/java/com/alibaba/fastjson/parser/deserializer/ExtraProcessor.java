// Stand-in for fastjson's extra-field hook: while an object is mapped, each key of the text that no
// field of the target class takes is handed to it with its parsed value.
package com.alibaba.fastjson.parser.deserializer;

public interface ExtraProcessor {

    void processExtra(Object object, String key, Object value);
}
