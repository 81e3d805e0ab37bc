/*
 * Treats null and "" alike as empty; a string of spaces is not empty.
 */
package com.huawei.tep.utils;

/**
 * 字符串工具类
 */
public class StringUtil {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
