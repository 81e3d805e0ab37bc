/*
 * Holds fixed settings for the HTTP component: the log threshold, the system proxy in the two
 * forms the two connection types need, thread counts for each kind of work and the temp directory.
 */
package com.huawei.tep.component.net.http;

import android.util.Log;

import ch.boye.httpclientandroidlib.HttpHost;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * HTTP组件配置
 */
public class HttpConfig {

    /**
     * Messages at this android.util.Log level or above are written.
     */
    private static final int LOG_LEVEL = Log.INFO;

    /**
     * 是否输出该级别的日志
     * 
     * @param level android.util.Log中的日志级别
     */
    public static boolean needWriteLog(int level) {
        // With the INFO threshold, Log.DEBUG gives false, while Log.WARN and Log.ERROR give true.
        return level >= LOG_LEVEL;
    }

    /**
     * 返回系统的默认HTTP代理，没有代理时返回null
     */
    public static Proxy getProxy() {
        String host = android.net.Proxy.getDefaultHost();
        if (host == null) {
            return null;
        }
        // createUnresolved keeps the host name as given, with no DNS lookup made here.
        return new Proxy(Proxy.Type.HTTP,
                InetSocketAddress.createUnresolved(host, android.net.Proxy.getDefaultPort()));
    }

    /**
     * 返回与getProxy()相同的代理，供HttpClient使用
     */
    public static HttpHost getHttpHost() {
        String host = android.net.Proxy.getDefaultHost();
        return (host == null) ? null : new HttpHost(host, android.net.Proxy.getDefaultPort());
    }

    public static int getCommonHttpThreadNum() {
        return 3;
    }

    public static int getDownloadThreadNum() {
        return 2;
    }

    public static int getUploadThreadNum() {
        return 1;
    }

    /**
     * 下载临时文件目录
     */
    public static String getTempDir() {
        // Whatever the JVM reports for java.io.tmpdir; no directory is created.
        return System.getProperty("java.io.tmpdir");
    }
}
