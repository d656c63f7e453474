// Stand-in for the ANR canary SDK's graph node: carries the item it stands for.
package com.alibaba.android.dingtalk.anrcanary.dag;

import java.util.ArrayList;
import java.util.List;

public class DagNode<T> {
    private final T extra;
    final List<DagNode<T>> next = new ArrayList<>();

    public DagNode(T extra) {
        this.extra = extra;
    }

    public T getExtra() {
        return extra;
    }
}
