/*
 * Adapts a task's body writer to HttpClient's HttpEntity, so the body is streamed, optionally
 * gzipped, while the client sends the request. It can be written only once and has no readable
 * content; writeTo does the work by calling back into the task's writeBody. An
 * InterruptedException from writeBody is kept and wrapped in an IOException, so the task can
 * recover it after execute fails.
 */
package com.huawei.tep.component.net.http;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;

import com.huawei.tep.utils.Logger;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

class HttpRequestTaskWrapperEntity implements HttpEntity {
    private HttpRequestTask task;

    private long contentLength;

    private InterruptedException interruptedException;

    public HttpRequestTaskWrapperEntity(HttpRequestTask task, long contentLength) {
        this.task = task;
        this.contentLength = contentLength;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public long getContentLength() {
        // The gzipped size is not known in advance, so -1 reports the length as unknown.
        return task.isWriteWithGzip() ? -1 : contentLength;
    }

    @Override
    public Header getContentType() {
        return null;
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        return null;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        OutputStream os = outstream;
        boolean gzip = task.isWriteWithGzip();
        if (gzip) {
            // close only flushes, so closing the gzip stream writes its trailer without closing
            // the connection stream, which the client still owns.
            OutputStream originalOS = new FilterOutputStream(outstream) {
                @Override
                public void close() throws IOException {
                    // 只刷新，不关闭底层流
                    try {
                        flush();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            };
            os = new GZIPOutputStream(originalOS);
        }

        try {
            task.writeBody(os);
            if (gzip) {
                // Only the gzip stream is closed, to finish it; the plain stream stays open for
                // the client.
                os.close();
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                this.interruptedException = (InterruptedException)e;
            }
            Logger.w("HttpRequestWrapperEntity", e);
            // The IOException carries only the message; the interrupt itself is recovered through
            // getInterruptedException.
            throw new IOException(e.toString());
        }
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void consumeContent() throws IOException {
    }

    public boolean isInterrupted() {
        if (interruptedException != null) {
            return true;
        }
        return false;
    }

    public InterruptedException getInterruptedException() {
        return this.interruptedException;
    }
}
