/*
 * Forwards each call to android.util.Log with the same tag and level. It does not consult
 * HttpConfig.needWriteLog(), so every message is passed on.
 */
package com.huawei.tep.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class Logger {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * Logs the throwable with its stack trace at WARN.
     */
    public static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
