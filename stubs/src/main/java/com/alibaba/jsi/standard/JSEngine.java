// Stand-in for the JSI script engine (com.alibaba.jsi.standard.JSEngine). Its native library comes
// with the UC core, which is never present here; callers only name the class for its class loader.
package com.alibaba.jsi.standard;

public class JSEngine {
}
