// Stand-in for the ANR canary SDK's analysed ANR reason: its kind, the blocking task's signature and
// details. The signature reads "<KIND>" or "<KIND>_<task signature>".
package com.alibaba.android.dingtalk.anrcanary.data;

import java.util.Map;

public class ReasonInfo {
    public static final ReasonInfo UNKNOWN = new ReasonInfo(ReasonType.UNKNOWN);

    private final ReasonType type;
    private final String signature;
    private final Map<String, Object> params;

    public ReasonInfo(ReasonType type) {
        this(type, null, null);
    }

    public ReasonInfo(ReasonType type, Map<String, Object> params) {
        this(type, null, params);
    }

    public ReasonInfo(ReasonType type, String signature, Map<String, Object> params) {
        this.type = type;
        this.signature = signature;
        this.params = params;
    }

    public ReasonType getType() {
        return type;
    }

    public String getSignature() {
        return signature == null || signature.isEmpty() ? type.getSignature() : type.getSignature() + "_" + signature;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
