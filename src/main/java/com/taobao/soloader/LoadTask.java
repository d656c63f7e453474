package com.taobao.soloader;

/**
 * 加载任务，表示一个可执行，可取消的任务
 */
public abstract class LoadTask {

    public String name;

    public volatile State state = State.IDLE;//加载任务状态

    /**
     * 开始处理加载任务
     */
    public abstract void start();

    /**
     * 取消当前任务
     */
    public void cancel() {
        state = State.CANCELLED;
    }

    /**
     * may taks some time
     */
    public abstract SoLoaderConstants.LoadStatus execute();

    /**
     * 任务的描述，如修复任务的描述，一般是任务的名字
     */
    public abstract String getDescription();

    public abstract String getTag();

    /**
     * @return true, if the task's state is RUNNING or DONE
     */
    public boolean isDone() {
        return state.code >= State.RUNNING.code;
    }

    /**
     * set LoadTask's name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name set by {@link #setName(String)} or null if not set.
     */
    public String getName() {
        return name;
    }

    public static class State {

        /**
         * Represents the operation was cancelled.
         */
        public static final State CANCELLED = new State(-2);

        /**
         * Represents a from-birth state, like a newly initialized LoadTask.
         */
        public static final State IDLE = new State(-1);

        /**
         * Represents that a task is waiting to start
         */
        public static final State WAITING = new State(0);

        /**
         * Represents that the task is running
         */
        public static final State RUNNING = new State(1);

        /**
         * Represents that the task is finished.
         */
        public static final State DONE = new State(2);

        /*** The code of the state, in sequence order */
        public final int code;

        public String message;

        public State(int code) {
            this.code = code;
        }
    }
}
