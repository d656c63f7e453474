// Stand-in for the ability SDK's ErrorResult: an ability's error answer, with its data.
package com.alibaba.ability.result;

import java.util.Map;

public class ErrorResult {
    public final Map<String, Object> data;

    public ErrorResult(Map<String, Object> data) {
        this.data = data;
    }
}
