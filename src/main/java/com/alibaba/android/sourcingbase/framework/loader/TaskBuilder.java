/*
 * Assembles one TaskFlow at a time: each added task is placed between the flow's start anchor and
 * finish anchor and chained after any given preconditions. Tasks whose process mode does not match
 * the current process are skipped. create hands out the built flow and immediately sets up a fresh
 * one, so later add calls build a new flow.
 */
package com.alibaba.android.sourcingbase.framework.loader;

import android.content.Context;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.util.FrameworkLog;

import java.util.ArrayList;

/**
 * 任务流创建器
 */
public class TaskBuilder {
    private Context mContext;
    private String mCurrentProcessName;
    private TaskFlow mTaskFlow; // 要创建的任务流，每一个builder仅负责构建一个任务流
    private TaskFlow.AnchorTask mStartAnchorTask;
    private TaskFlow.AnchorTask mFinishAnchorTask;
    private TaskMonitor mTaskMonitor; // 任务监控器

    public TaskBuilder(Context context, TaskMonitor taskMonitor) {
        mContext = context;
        mTaskMonitor = taskMonitor;
        init();
    }

    private void init() {
        mTaskFlow = new TaskFlow("");
        mTaskFlow.setTaskMonitor(mTaskMonitor);
        mStartAnchorTask = mTaskFlow.getStartTask();
        mFinishAnchorTask = mTaskFlow.getFinishTask();
        // Read once per flow and used only in the debug log in add.
        mCurrentProcessName = TaskUtils.getCurrProcessName(mContext);
    }

    /**
     * 添加一个task，并传入它所依赖的task；无依赖时直接挂在起始节点之后
     *
     * @param task         需要执行的任务
     * @param preConditons 当前需要执行的任务所依赖的任务集合
     * @return
     */
    public TaskBuilder add(Task task, ArrayList<Task> preConditons) {
        if (task == null) {
            throw new IllegalArgumentException("Add Task, Task is Null");
        }
        // Falls back to the application context when the builder was given none.
        if (mContext == null) {
            mContext = SourcingBase.getInstance().getApplicationContext();
        }
        int processMode = task.getProcessMode();
        String[] customProcesses = task.getCustomProcessNames();
        // A task that does not match the current process is dropped silently and the builder is
        // still returned for chaining.
        if (TaskUtils.isMatchProcess(mContext, processMode, customProcesses)) {
            if (FrameworkLog.isDebug()) {
                FrameworkLog.d(FrameworkLog.TAG_DEV, "addTask: " + task.getName() + " in Thread:" + mCurrentProcessName);
            }
            task.setTaskMonitor(mTaskMonitor);
            // Each task reports its finish to the flow, which forwards it to the flow's execute
            // listeners.
            task.addOnTaskFinishListener(taskName-> {
                mTaskFlow.onTaskFinish(taskName);
            });
            task.addSuccessor(mFinishAnchorTask);// 将新加入的task后继设置成结束task

            // Preconditions must themselves be added or otherwise started, since this task starts
            // only after all of them have finished.
            if (preConditons == null || preConditons.size() == 0) {
                mStartAnchorTask.addSuccessor(task);
            } else {
                for (Task preTask : preConditons) {
                    preTask.addSuccessor(task);
                    // 此处将之前task和finish task之间的关系去掉
                    mFinishAnchorTask.removePredecessor(preTask);
                }
            }
            mTaskFlow.addTask(task);
        }

        return this;
    }
    /**
     * 完成当前任务流的创建
     *
     * @return
     */
    public TaskFlow create() {
        // Without this link the finish anchor would have no predecessor to start it and the flow
        // would never report finishing.
        if (mTaskFlow.isEmptyTaskFlow()) {
            // 如果是空任务流，则结束节点直接与起始节点建立关联
            mStartAnchorTask.addSuccessor(mFinishAnchorTask);
        }
        TaskFlow temp = mTaskFlow;
        init(); //完成当前任务流创建后，需要初始化数据，便于创建新的任务流
        return temp;
    }

    /**
     * 设置当前任务流的名称
     *
     * @param taskFlowName
     * @return
     */
    public TaskBuilder setTaskFlowName(String taskFlowName) {
        // Anchors get suffixed names; for example BASE gives BASEStartAnchor and BASEFinishAnchor.
        mTaskFlow.setName(taskFlowName);
        mStartAnchorTask.setName(taskFlowName + "StartAnchor");
        mFinishAnchorTask.setName(taskFlowName + "FinishAnchor");
        return this;
    }
}
