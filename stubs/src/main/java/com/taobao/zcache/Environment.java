// Stand-in for ZCache's environment (com.taobao.zcache.Environment): which package server set the
// packages would come from.
package com.taobao.zcache;

public enum Environment {
    Release,
    PreRelease,
    Debug
}
