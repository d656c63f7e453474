// Stand-in for the early-loading SDK's gateway cache check.
package com.alibaba.android.early;

import com.alibaba.android.early.adapter.ELConsumeHandler;
import com.alibaba.android.early.module.ELRequest;

public class ELMtopHandler {

    /** True when the consume handler already holds an answer for the request. */
    public boolean checkMtopCache(ELRequest request, ELConsumeHandler consumeHandler) {
        return request != null && consumeHandler != null && consumeHandler.containObjectForKey(request);
    }
}
