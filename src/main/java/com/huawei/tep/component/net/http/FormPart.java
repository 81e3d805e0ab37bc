/*
 * Builds one multipart/form-data part from a header, the data and a trailing CRLF, and measures it
 * from the same pieces so the sizes agree. Text is turned into UTF-8 bytes at construction. A file
 * is only referenced, and its bytes are read when the part is written.
 */
package com.huawei.tep.component.net.http;

import com.huawei.tep.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * multipart/form-data 中的一个部分：文本字段或文件。写出的内容为头、空行、数据和结尾的CRLF，
 * getLength()与write()写出的字节数相等。
 */
public class FormPart {

    public static final byte[] CRLF_bytes = "\r\n".getBytes(StandardCharsets.US_ASCII);

    private final byte[] mHeader;

    private final byte[] mValue;

    private final File mFile;

    /**
     * 文本字段，按UTF-8编码
     */
    public FormPart(String name, String value) {
        mHeader = header("Content-Disposition: form-data; name=\"" + name + "\"");
        mValue = value.getBytes(StandardCharsets.UTF_8);
        mFile = null;
    }

    /**
     * 文件，以文件名上传
     */
    public FormPart(String name, File file) {
        mHeader = header("Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: application/octet-stream");
        mValue = null;
        mFile = file;
    }

    private static byte[] header(String lines) {
        return (lines + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    }

    public long getLength() {
        // Counts bytes, not characters. A text part named "a" with value "xy" has a 44-byte
        // header, so its length is 44 + 2 + 2 = 48. A file's size is read here, so the file must
        // keep that size until write(), and File.length() gives 0 for a missing file.
        long dataLength = (mFile == null) ? mValue.length : mFile.length();
        return mHeader.length + dataLength + CRLF_bytes.length;
    }

    public void write(OutputStream out) throws IOException {
        out.write(mHeader);
        if (mFile == null) {
            out.write(mValue);
        } else {
            // Copies in 8 KB chunks, and the finally block closes the file even when the output
            // stream throws.
            InputStream in = new FileInputStream(mFile);
            try {
                byte[] buffer = new byte[8192];
                for (int c = in.read(buffer); c != -1; c = in.read(buffer)) {
                    out.write(buffer, 0, c);
                }
            } finally {
                FileUtil.closeStream(in);
            }
        }
        out.write(CRLF_bytes);
    }
}
