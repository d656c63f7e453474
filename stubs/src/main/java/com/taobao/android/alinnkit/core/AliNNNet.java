// Stand-in for the AliNN inference kit's loaded net (com.taobao.android.alinnkit.core.AliNNNet), under
// the name the project's code calls: p() is the biz code of the net's model. There is no inference
// engine and so no model here: a net carries no biz code (null).
package com.taobao.android.alinnkit.core;

public class AliNNNet {

    public String p() {
        return null;
    }
}
