/*
 * Wraps a group of tasks as one Task so groups can depend on each other. Starting the flow starts
 * its start anchor, whose empty run fans out to the group's first tasks; the finish anchor becomes
 * ready when the tasks linked to it finish, and its listener runs the flow's finish handling.
 * Successors of the flow are attached to the finish anchor, so a following flow starts when this
 * one's finish anchor completes. Execute listeners hear the flow start, each task finish reported
 * through onTaskFinish, and the flow finish.
 */
package com.alibaba.android.sourcingbase.framework.loader;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class TaskFlow extends Task {

    /**
     * Pass-through node with an empty run; needTiming returns false so its debug timing stays off,
     * and its flow name is fixed whatever setTaskFlowName was given.
     */
    public static class AnchorTask extends Task {
        public AnchorTask(String name){
            super(name);
        }
        @Override
        public boolean canTracing() {
            return false;
        }

        @Override
        public String getTaskFlowName() {
            return "AnchorFlow";
        }

        @Override
        public boolean needTiming() {
            return false;// 锚点task无具体工作，不需要统计耗时
        }

        @Override
        public void run() {
            //锚点任务无具体工作
        }

    }

    private AnchorTask mStartAnchorTask;
    private AnchorTask mFinishAnchorTask;
    private List<Task> mTaskList = new ArrayList<>();

    private List<OnTaskFlowExecuteListener> mExecuteListeners = new ArrayList<>();
    private long mTaskFlowStartTime;

    public TaskFlow(String taskFlowName) {
        super(taskFlowName);
        mStartAnchorTask = new AnchorTask(taskFlowName);
        // Fires when the anchor's runnable begins on its executing thread, not when start is
        // called.
        mStartAnchorTask.setOnTaskStartListener(taskName -> {
            onTaskFlowStart();
        });

        mFinishAnchorTask = new AnchorTask(taskFlowName);
        // Fires after the finish anchor has already notified its own successors, so following
        // flows can be scheduled before onTaskFlowFinish runs.
        mFinishAnchorTask.addOnTaskFinishListener(taskName -> {
            onTaskFlowFinish();
        });
    }

    public void addOnTaskFlowExecuteListener(OnTaskFlowExecuteListener listener){
        mExecuteListeners.add(listener);
    }

    /**
     * 将后继任务添加到任务流的结束节点
     *
     * @param successor
     */
    @Override
    public synchronized void addSuccessor(Task successor) {
        // Successors wait on the finish anchor rather than on the flow object, because the flow's
        // own start never runs the runnable that calls notifyFinished.
        mFinishAnchorTask.addSuccessor(successor);
    }

    public void addTask(Task task) {
        try {
            mTaskList.add(task);
        }catch (Exception e){

        }
    }

    /**
     * 任务流不支持方法追踪
     *
     * @return
     */
    @Override
    public boolean canTracing() {
        return false;
    }

    public AnchorTask getFinishTask() {
        return mFinishAnchorTask;
    }

    /**
     * BUSINESS依赖BASE，BASE以外的其他任务流依赖BUSINESS
     */
    @Override
    public String[] getPredecessorTaskNames() {
        // Example: BUSINESS returns BASE; BUSINESS_ASYNC or any other name, including the empty
        // default, returns BUSINESS; only BASE falls back to names set on the task.
        if (Task.GROUP_BUSINESS.equals(mName)) {
            return new String[]{Task.GROUP_BASE};
        }
        if (!Task.GROUP_BASE.equals(mName)) {
            return new String[]{Task.GROUP_BUSINESS};
        }
        return super.getPredecessorTaskNames();
    }

    public AnchorTask getStartTask() {
        return mStartAnchorTask;
    }


    /**
     * 任务流通过锚点任务调度，这里不需要进行具体实现
     */
    @Override
    public void run() {

    }

    @Override
    public boolean isBlockStartup() {
        // Derived from the name alone, so setIsBlockStartup has no effect on a flow.
        return Task.GROUP_BUSINESS.equals(mName)||Task.GROUP_BASE.equals(mName);
    }

    public boolean isEmptyTaskFlow() {
        return mTaskList.isEmpty();
    }

    @Override
    public void notifyFinished(final Handler mainThreadHandler, final ExecutorService executorService) {
        super.notifyFinished(mainThreadHandler, executorService);
    }

    public void onTaskFinish(String taskName) {
        // Called once per finished task through the listener TaskBuilder attaches to it.
        if (mExecuteListeners != null && !mExecuteListeners.isEmpty()) {
            for (OnTaskFlowExecuteListener listener : mExecuteListeners) {
                listener.onTaskFinish(taskName);
            }
        }
    }

    private void onTaskFlowFinish() {
        // Set directly because the flow never runs Task's runnable, which is where other tasks
        // become finished.
        switchState(STATE_FINISHED);
        if (mExecuteListeners != null && !mExecuteListeners.isEmpty()) {
            for (OnTaskFlowExecuteListener listener : mExecuteListeners) {
                listener.onTaskFlowFinish(mName);
            }
        }
        // Measured from the flow's start call to the moment the finish anchor's listener runs.
        final long spend = SystemClock.elapsedRealtime() - mTaskFlowStartTime;
        if (mTaskMonitor != null && !TextUtils.isEmpty(mName)) {
            mTaskMonitor.recordTaskFlowFinish(mName, spend);
        }
        // Clears listeners, tasks and links after everyone has been told, so each flow reports
        // finishing once.
        recycle();
    }

    private void onTaskFlowStart() {
        if (mTaskMonitor != null) {
            mTaskMonitor.recordTaskFlowStart(mName);
        }
        if (mExecuteListeners != null && !mExecuteListeners.isEmpty()) {
            for (OnTaskFlowExecuteListener listener : mExecuteListeners) {
                listener.onTaskFlowStart(mName,isBlockStartup());
            }
        }
    }

    @Override
    public void recycle() {
        super.recycle();
        mExecuteListeners.clear();
        mTaskList.clear();
    }


    @Override
    public void start(final Handler mainThreadHandler, final ExecutorService executorService) {
        // Unlike Task.start there is no idle check and no lock; a second call overwrites the start
        // time and then fails in the start anchor's own start, since that anchor is no longer
        // idle.
        mTaskFlowStartTime = SystemClock.elapsedRealtime();
        switchState(STATE_RUNNING);
        mStartAnchorTask.start(mainThreadHandler, executorService);
    }

    public interface OnTaskFlowExecuteListener{
        void onTaskFlowStart(String taskFlowName, boolean isBlockStartup);
        void onTaskFinish(String taskName);
        void onTaskFlowFinish(String taskFlowName);
    }

}
