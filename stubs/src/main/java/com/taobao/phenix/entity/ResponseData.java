// Stand-in for the Phenix image SDK's network response: the body stream and its length (-1 when unknown).
package com.taobao.phenix.entity;

import java.io.InputStream;

public class ResponseData {

    public final InputStream inputStream;
    public final int length;

    public ResponseData(InputStream inputStream, int length) {
        this.inputStream = inputStream;
        this.length = length;
    }
}
