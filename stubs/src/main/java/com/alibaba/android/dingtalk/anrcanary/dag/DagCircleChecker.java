// Stand-in for the ANR canary SDK's cycle finder: item A points to item B when A waits for a key B holds
// (a thread blocked on a lock another thread holds); each cycle found is returned once, as its nodes in order.
package com.alibaba.android.dingtalk.anrcanary.dag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DagCircleChecker<T extends DagCircleChecker.Vertex> {
    public interface Vertex {
        Object waitingKey();

        Collection<?> heldKeys();
    }

    public List<List<DagNode<T>>> check(Collection<T> items) {
        List<DagNode<T>> nodes = new ArrayList<>();
        Map<Object, DagNode<T>> holder = new HashMap<>();
        for (T item : items) {
            DagNode<T> node = new DagNode<>(item);
            nodes.add(node);
            Collection<?> held = item.heldKeys();
            if (held != null) {
                for (Object key : held) {
                    if (key != null) {
                        holder.put(key, node);
                    }
                }
            }
        }
        for (DagNode<T> node : nodes) {
            Object waiting = node.getExtra().waitingKey();
            DagNode<T> owner = waiting == null ? null : holder.get(waiting);
            if (owner != null && owner != node) {
                node.next.add(owner);
            }
        }
        List<List<DagNode<T>>> cycles = new ArrayList<>();
        Set<DagNode<T>> done = new HashSet<>();
        for (DagNode<T> start : nodes) {
            List<DagNode<T>> path = new ArrayList<>();
            DagNode<T> cur = start;
            while (cur != null && !done.contains(cur) && !path.contains(cur)) {
                path.add(cur);
                cur = cur.next.isEmpty() ? null : cur.next.get(0);
            }
            if (cur != null && path.contains(cur)) {
                cycles.add(new ArrayList<>(path.subList(path.indexOf(cur), path.size())));
            }
            done.addAll(path);
        }
        return cycles;
    }
}
