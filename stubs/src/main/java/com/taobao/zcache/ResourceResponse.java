// Stand-in for ZCache's resource answer (com.taobao.zcache.ResourceResponse).
package com.taobao.zcache;

import java.util.Map;

public class ResourceResponse {
    public boolean isSuccess;
    public byte[] data;
    public Map<String, String> header;
    public String errorMessage;
}
