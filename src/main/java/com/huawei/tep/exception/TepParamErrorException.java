/*
 * Checked exception for invalid parameters that carries only a message.
 */
package com.huawei.tep.exception;

/**
 * 参数错误异常
 */
public class TepParamErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    public TepParamErrorException(String message) {
        super(message);
    }
}
