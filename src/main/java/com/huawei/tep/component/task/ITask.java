/*
 * Makes a task a Runnable with a State that tracks it and lets callers interrupt it.
 */
package com.huawei.tep.component.task;

/**
 * 任务接口。任务在调用run()的线程中执行。
 */
public interface ITask extends Runnable {

    /**
     * 任务状态。READY为初始状态；CANCEL、PAUSE、TIMEOUT由调用方设置，用于中断正在执行的任务。
     */
    public enum State {
        READY, FINISH, ERROR, CANCEL, PAUSE, TIMEOUT
    }
}
