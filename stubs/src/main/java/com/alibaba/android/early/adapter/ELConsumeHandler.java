// Stand-in for the early-loading SDK's cache contract, implemented by the app: where loaded answers
// are kept until a page consumes them.
package com.alibaba.android.early.adapter;

import com.alibaba.android.early.module.ELCdnRequest;
import com.alibaba.android.early.module.ELFileRequest;
import com.alibaba.android.early.module.ELMtopRequest;
import com.alibaba.android.early.module.ELRequest;

import org.json.JSONObject;

public interface ELConsumeHandler {
    void setMtopObject(JSONObject object, ELMtopRequest request);

    void setCdnMtopObject(JSONObject object, ELCdnRequest request);

    void setFileObject(JSONObject object, ELFileRequest request);

    boolean containObjectForKey(ELRequest request);

    void clear();
}
