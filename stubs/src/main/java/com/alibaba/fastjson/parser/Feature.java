// Stand-in for fastjson's parser features. The Gson-backed JSON stand-in always maps non-public
// fields, so the one feature the code names needs no work.
package com.alibaba.fastjson.parser;

public enum Feature {
    SupportNonPublicField
}
