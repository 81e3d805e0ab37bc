/*
 * Stores a task's state, starting at READY. get and set are plain, so any transition in any order
 * is allowed.
 */
package com.huawei.tep.component.task;

/**
 * 任务基类，保存任务状态
 */
public abstract class BaseTask implements ITask {

    /**
     * Volatile because a caller cancels or pauses a running task by setting the state from another
     * thread, while the worker polls it.
     */
    private volatile State mState = State.READY;

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }
}
