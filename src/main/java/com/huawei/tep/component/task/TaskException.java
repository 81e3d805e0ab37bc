/*
 * Checked exception for task failures, with no message or cause of its own.
 */
package com.huawei.tep.component.task;

/**
 * 任务执行异常
 */
public class TaskException extends Exception {

    private static final long serialVersionUID = 1L;
}
