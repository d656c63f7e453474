/*
 * Process-wide singleton registry that startup code fills with tasks before TaskManager builds its
 * flows. Each task is kept by name in one map for predecessor lookup, and by flow group in a
 * second map that decides which flows get built. TaskManager drops the groups after building and
 * the names after the root flow finishes. Both are plain HashMaps with no locking.
 */
package com.alibaba.android.sourcingbase.framework.loader;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskPool {


    private static final TaskPool sInstance = new TaskPool();


    /**
     * Name to task; after a build it also holds each built flow under its group name.
     */
    private Map<String, Task> mTaskPool = new HashMap<>(25);


    private Map<String, Set<Task>> mTaskFlowPool = new HashMap<>();

    private TaskPool() {
    }


    public static TaskPool getInstance() {
        return sInstance;
    }

    /**
     * First registration of a name wins: a duplicate or empty name throws only in debug mode and
     * is otherwise ignored. A task with an empty flowName can still be found as a predecessor but
     * is built into no flow.
     */
    public void addTask(String flowName, String taskName, Task task) {
        if (TextUtils.isEmpty(taskName)) {
            if (TaskUtils.isDebugMode()) {
                throw new IllegalArgumentException("taskName cannot be null!");
            }
        } else {
            if (!mTaskPool.containsKey(taskName)) {
                mTaskPool.put(taskName, task);
                // 加入到Flow Set容器
                if (!TextUtils.isEmpty(flowName)) {
                    Set<Task> flowSet = mTaskFlowPool.get(flowName);
                    if (flowSet == null) {
                        flowSet = new HashSet<>();
                        mTaskFlowPool.put(flowName, flowSet);
                    }
                    flowSet.add(task);
                }
            } else {
                if (TaskUtils.isDebugMode()) {
                    throw new IllegalStateException("Same taskName[" + taskName + "] has been in TaskTool");
                }
            }
        }
    }

    /**
     * Maps the flow name to the given task, replacing any earlier entry, and makes sure the group
     * exists even with no tasks; an empty group is skipped at build time.
     */
    public void addTaskFlow(String flowName, Task task) {
        if (TextUtils.isEmpty(flowName)) {
            if (TaskUtils.isDebugMode()) {
                throw new IllegalArgumentException("taskName cannot be null!");
            }
        } else {
            mTaskPool.put(flowName, task);
            if (!mTaskFlowPool.containsKey(flowName)) {
                mTaskFlowPool.put(flowName, new HashSet<Task>());
            }
        }
    }

    /**
     * Overwrites without checks; TaskManager uses it to put each built flow in place under its
     * group name.
     */
    public void addTaskForce(String flowName, Task task) {
        mTaskPool.put(flowName, task);
    }

    public void clearTaskFlows() {
        mTaskFlowPool.clear();
    }

    public void clearTasks() {
        mTaskPool.clear();
    }


    public Set<Task> getTaskByGroupName(String groupName) {
        return mTaskFlowPool.get(groupName);
    }

    /**
     * Returns the live key set, so clearTaskFlows empties it too.
     */
    public Set<String> getTaskFlows() {
        return mTaskFlowPool.keySet();
    }

    /**
     * The three fixed groups always come first, even if never registered, and other names follow
     * in hash order; e.g. with base, business, business async and "x", size 4 differs from 3, so
     * "x" is appended.
     */
    public List<String> getTaskFlowsNameList() {
        int size = mTaskFlowPool.size();
        List<String> ret = new ArrayList<>(size);
        ret.add(Task.GROUP_BASE);
        ret.add(Task.GROUP_BUSINESS);
        ret.add(Task.GROUP_BUSINESS_ASYNC);
        if (size == ret.size()) {
            return ret;
        }

        // append the remaining flow names after the fixed groups
        for (String name : mTaskFlowPool.keySet()) {
            if (ret.contains(name)) {
                continue;
            }
            ret.add(name);
        }
        return ret;
    }


    /**
     * Never returns null; unknown names are skipped, so a misspelled predecessor simply drops out
     * as a dependency.
     */
    public ArrayList<Task> getTasksByNames(String[] names) {
        ArrayList<Task> ret = new ArrayList<>();

        if (names == null || names.length == 0) {
            return ret;
        }

        for (String name : names) {
            Task task = mTaskPool.get(name);
            if (task != null) {
                ret.add(task);
            }
        }

        return ret;
    }
}
