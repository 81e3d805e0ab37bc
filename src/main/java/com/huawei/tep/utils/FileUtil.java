/*
 * Small file helpers that do not throw IOException: closing logs a failure, and copying reports it
 * as false.
 */
package com.huawei.tep.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Closes quietly; null is ignored.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Logged rather than rethrown, so a finally block that uses this cannot replace an
                // earlier exception.
                Logger.w(TAG, e);
            }
        }
    }

    /**
     * 返回文件所在目录，没有目录部分时返回null
     */
    public static String getFilePath(String file) {
        // "dir/a.png" gives "dir", while a bare "a.png" gives null, which createDir() then skips.
        return new File(file).getParent();
    }

    /**
     * 创建目录及其上级目录，null表示当前目录，不需创建
     */
    public static void createDir(String dir) {
        if (dir != null) {
            // The boolean from mkdirs() is ignored, so the caller cannot tell whether anything was
            // created.
            new File(dir).mkdirs();
        }
    }

    public static boolean copyFile(File src, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // dest is created or truncated here; if the copy stops midway, the partial file stays
            // behind.
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            for (int c = in.read(buffer); c != -1; c = in.read(buffer)) {
                out.write(buffer, 0, c);
            }
            return true;
        } catch (IOException e) {
            Logger.w(TAG, e);
            return false;
        } finally {
            // Both streams are closed on success and on failure; a close error is only logged and
            // does not change the result.
            closeStream(in);
            closeStream(out);
        }
    }
}
