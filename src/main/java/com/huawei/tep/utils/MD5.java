/*
 * Hashes a string's UTF-8 bytes with MessageDigest and prints the 16-byte digest as 32 lowercase
 * hex digits.
 */
package com.huawei.tep.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具类
 */
public class MD5 {

    /**
     * 返回字符串UTF-8字节的MD5值，32位小写十六进制
     */
    public static String getMD5String(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder buf = new StringBuilder(32);
            for (byte b : digest) {
                // The mask turns byte -1 into the int 255, printed "ff", and %02x pads 10 to "0a"
                // so each byte always takes two digits.
                buf.append(String.format("%02x", b & 0xff));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
