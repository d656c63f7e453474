// Stand-in for the ability SDK's FinishResult: an ability's final answer, with its data.
package com.alibaba.ability.result;

import java.util.Map;

public class FinishResult {
    public final Map<String, Object> data;

    public FinishResult(Map<String, Object> data) {
        this.data = data;
    }
}
