/*
 * Downloads an HTTP response body into a local file and can resume from a partial file.
 * checkParameters resolves the target and sets tmpFile and mCurrentLength from the partial file's
 * size or zero. createRuntimeRequestHeaders turns a nonzero offset into a Range header, and
 * handleResponseHeaders resolves a directory target to a file name and computes mTotalLength.
 * readResponseData then writes the bytes at that offset and, when a temp directory is used, moves
 * the finished file to its destination. The header and read steps depend on the mFileName, tmpFile
 * and mCurrentLength values left by the earlier steps.
 */
package com.huawei.tep.component.net.http;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.tep.component.task.ITask;
import com.huawei.tep.component.task.TaskException;
import com.huawei.tep.exception.TepParamErrorException;
import com.huawei.tep.utils.FileUtil;
import com.huawei.tep.utils.Logger;
import com.huawei.tep.utils.MD5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class HttpDownloadTask extends HttpTransferTask {

    private static final String TAG = "HttpDownloadTask";

    private String mFileName;

    /**
     * Shared by every instance and changed only inside the synchronized getNextCount.
     */
    private static int count = 0;

    // The file for break-point resuming
    private File tmpFile;

    public HttpDownloadTask(IHttpRequest request, IHttpCallback callback) {
        super(request, callback);
    }

    @Override
    protected void checkParameters() throws TepParamErrorException {
        super.checkParameters();

        // Any other request type fails with an unchecked exception rather than
        // TepParamErrorException.
        if (!(mRequest instanceof DownloadRequest)) {

            throw new RuntimeException("Unsupported request: " + mRequest.getClass().toString());
        }

        DownloadRequest req = (DownloadRequest) mRequest;

        mFileName = req.getFileName();

        if (null == mFileName) {

            if (HttpConfig.needWriteLog(Log.ERROR)) {
                Logger.e(TAG, "store path is null!");
            }

            throw new TepParamErrorException("File name is null");

        }

        File file = new File(mFileName);
        // For a directory target the file name is unknown until the response headers arrive, so no
        // partial file is used, the download starts at zero, and readResponseData creates tmpFile
        // later.
        if (file.isDirectory()) {
            tmpFile = null;
            mCurrentLength = 0;

        } else {

            // Generate the temporary file name
            tmpFile = getTempFile();

            // If user request keeping the current file for break-point resuming
            if (req.isSupportBreakpoint()) {

                // Get the File Length for resuming
                mCurrentLength = tmpFile.length();

                // Get the start position from request
                long tmpStart = req.getStartPosition();
                // The request's start position can only move the resume point back: with a
                // 5000-byte partial file, a start of 3000 resumes at 3000, while a start of 8000
                // or 0 leaves it at 5000.
                if (tmpStart > 0L && tmpStart <= mCurrentLength) {
                    mCurrentLength = tmpStart;
                }
            } else {

                // Without break-point resuming, download the file from start
                tmpFile.delete();

                mCurrentLength = 0L;
            }
        }

        // A buffer size of zero or less keeps the inherited mBuffSize.
        if (req.getBufferSize() > 0) {
            mBuffSize = req.getBufferSize();
        }
    }

    @Override
    protected List<NameValuePair> createRuntimeRequestHeaders() {
        List<NameValuePair> headers = super.createRuntimeRequestHeaders();

        // An offset of 5000 sends "Range: bytes=5000-", asking only for the bytes from that offset
        // on.
        if (0 != mCurrentLength) {
            headers.add(new NameValuePair("Range", "bytes=" + mCurrentLength + "-"));
        }

        return headers;
    }

    @Override
    protected void handleResponseHeaders(IResponse httpResponse) throws Exception {

        super.handleResponseHeaders(httpResponse);

        String disposition = httpResponse.getHeaderField("Content-Disposition");

        // Runs before any data is read, so mFileName is a full file path by the time
        // readResponseData builds tmpFile or the final destination from it.
        handleStorePath(disposition);

        String contentLength = httpResponse.getHeaderField("Content-Length");

        // If "Content-Length" is not present, then check if "Content-Range" is present
        if (null != contentLength && contentLength.length() > 0) {

            // For a ranged response this length covers only the remaining bytes, which is why the
            // offset is added back below.
            mTotalLength = Long.parseLong(contentLength.trim());

        } else {

            String range = httpResponse.getHeaderField("Content-Range");
            if (null != range) {

                String[] parts = TextUtils.split(range, "/");

                // For "bytes 5000-9999/10000" the part after the slash is the full size 10000;
                // subtracting the 5000 offset gives 5000, and the addition below restores 10000.
                // With neither header present, mTotalLength keeps the value it already had before
                // the offset is added.
                mTotalLength = Long.parseLong(parts[1]) - mCurrentLength;
            }
        }

        mTotalLength += mCurrentLength;
    }

    @Override
    protected void readResponseData(InputStream in, IResponse httpResponse) throws Exception {

        if (null == tmpFile) {
            tmpFile = getTempFile();
        }

        if (HttpConfig.needWriteLog(Log.INFO)) {

            Logger.i(TAG, "Download " + mFileName + " to " + tmpFile.getAbsolutePath() + " ...");
        }

        long lastProgressTime = 0;
        int readCount = 0;

        byte[] buff = new byte[mBuffSize];

        RandomAccessFile file = null;

        boolean completed = false;
        try {
            // Open the file
            file = new RandomAccessFile(tmpFile, "rws");

            // If file is exist and break-point resume is requested,
            // then skip to the specific file position for writing.
            // Bytes past it are dropped, so an older, longer file leaves no tail behind.
            file.seek(mCurrentLength);
            // The file is opened in "rws" mode, so every write reaches storage before the call
            // returns.
            file.setLength(mCurrentLength);

            while ((readCount = in.read(buff)) != -1) {

                // Checked after each read and before the write, so the file holds only whole
                // chunks that are already counted in mCurrentLength.
                checkInterrput();

                file.write(buff, 0, readCount);

                mCurrentLength += readCount;

                // progress
                long time = System.currentTimeMillis();
                // The first chunk is always reported; after that, progress is reported at most
                // once per mReportTime milliseconds.
                if ((0 == lastProgressTime) || ((time - lastProgressTime) > mReportTime)) {
                    mCallback.onProcess(mRequest, mTotalLength, mCurrentLength);

                    lastProgressTime = time;
                }

                if (mSleepTime > 0) {
                    Thread.sleep(mSleepTime);
                }
            }

            // A final report after end of stream makes sure the callback sees the last count even
            // when the last chunk fell inside the throttle window.
            mCallback.onProcess(mRequest, mTotalLength, mCurrentLength);

            // Reached only when the loop ends without an exception; otherwise the move below is
            // skipped and the partial file stays for a later resume.
            completed = true;

        } finally {
            FileUtil.closeStream(file);
        }

        if (completed && ((DownloadRequest) mRequest).isUsingTempDir()) {

            String dir = FileUtil.getFilePath(mFileName);
            FileUtil.createDir(dir);
            File destFile = new File(mFileName);

            // renameTo can fail, for example across file systems, so the file is copied and the
            // temp file deleted instead; if the copy also fails, an IOException is thrown and the
            // temp file is kept.
            if (!tmpFile.renameTo(destFile)) {
                if (FileUtil.copyFile(tmpFile, destFile)) {

                    tmpFile.delete();

                } else {
                    throw new IOException("Failed to rename [" + tmpFile.getAbsolutePath()
                            + "] to [" + mFileName + "]");
                }
            }

        }
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String path) {
        mFileName = path;
    }

    /**
     * Acts only when mFileName names an existing directory, then writes the combined path back to
     * the request as well.
     */
    protected void handleStorePath(String disposition) throws TaskException {

        File fileOrDirectory = new File(mFileName);

        String fileName;

        if (fileOrDirectory.isDirectory()) {

            fileName = mFileName;

            if (!fileName.endsWith("/")) {
                fileName += "/";
            }

            String resultName = getFileNameFromResult(disposition);

            if (HttpConfig.needWriteLog(Log.DEBUG)) {
                Logger.d(TAG, "FileName from result: " + resultName);
            }

            fileName = fileName + resultName;

            mFileName = fileName;
            ((DownloadRequest) mRequest).setFileName(fileName);
        }
    }

    /**
     * For `attachment; filename="a/b.txt"` the text after "filename=" is `"a/b.txt"`, quotes are
     * removed, and everything up to the last slash or backslash is dropped, leaving `b.txt`. An
     * empty result, ".", or ".." falls back to a generated name.
     */
    protected final String getFileNameFromResult(String disposition) {
        String filename = null;

        if (HttpConfig.needWriteLog(Log.DEBUG)) {
            Logger.d(TAG, "Content-Disposition : " + disposition);
        }
        if (disposition != null) {
            final String pattern = "filename=";
            int index = disposition.indexOf(pattern);
            if (index != -1) {
                filename = disposition.substring(index + pattern.length()).trim();
                filename = filename.replace("\"", "");
                int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
                if (sep != -1) {
                    filename = filename.substring(sep + 1);
                }
                if (filename.length() == 0 || ".".equals(filename) || "..".equals(filename)) {
                    filename = null;
                }
            }
        }

        if (filename == null) {
            // Generate a file name from the current time and a rolling counter
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS_", Locale.getDefault());
            // Gives a name of the form date_time_millis_ followed by a counter from 1 to 10.
            filename = sdf.format(System.currentTimeMillis()) + getNextCount();
        }

        return filename;
    }

    @Override
    protected void handleException(Throwable e) {

        if (e instanceof InterruptedException) {

            // An interruption is reported as a pause or a cancel depending on the task state; any
            // other error sets the ERROR state before the callback.
            if (getState() == ITask.State.PAUSE) {
                mCallback.onPause(mRequest);
            } else {
                mCallback.onCancel(mRequest);
            }

        } else {

            setState(ITask.State.ERROR);

            mCallback.onError(mRequest, e);
        }
    }

    private static synchronized int getNextCount() {
        // The counter cycles through 1 to 10: 0 gives 1, 9 gives 10, and 10 gives 1 again.
        int result = ((count % 10) + 1);

        count = result;

        return result;
    }

    private File getTempFile() {

        DownloadRequest req = (DownloadRequest) mRequest;
        File file = null;
        // The temp name is the MD5 of the URL plus the target path, so the same download maps to
        // the same temp file across runs, which is what allows it to resume. Without a temp dir
        // the target file is written directly.
        if (req.isUsingTempDir()) {

            // Generate temporary file
            String dir = HttpConfig.getTempDir();

            FileUtil.createDir(dir);

            String tmp = dir + "/" + MD5.getMD5String(mRequest.getRequestUrl() + mFileName);

            file = new File(tmp);

        } else {

            String dir = FileUtil.getFilePath(mFileName);

            FileUtil.createDir(dir);

            file = new File(mFileName);
        }

        return file;

    }
}
