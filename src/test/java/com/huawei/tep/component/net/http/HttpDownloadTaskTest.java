/*
 * Runs download tasks end to end against a local server, once per connect type, and checks the
 * saved bytes, the order of callbacks and the progress totals. A fresh server starts before each
 * test and stops after it. Each test builds its request through the shared helper and runs the
 * task on the test thread, so the assertions can read the file and the callback as soon as run
 * returns. The server answers a Range request with the tail of a fixed random body and a 206, so a
 * paused download can be resumed and compared byte for byte.
 */
package com.huawei.tep.component.net.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.tep.component.task.ITask;
import com.huawei.tep.test.LocalServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Downloads through both connect types from a server that honours Range and names the file in
 * Content-Disposition.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HttpDownloadTaskTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "connectType={0}")
    public static List<Object[]> connectTypes() {
        // The values 0 and 1 reach the constructor in turn, so every test runs once per connect
        // type.
        return Arrays.asList(new Object[] {0}, new Object[] {1});
    }

    private static final byte[] BODY = new byte[20000];

    static {
        // A fixed seed gives the same 20000 bytes on every run. Random content makes a misplaced
        // or repeated chunk show up in the byte comparison.
        new Random(7).nextBytes(BODY);
    }

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final int mConnectType;

    private LocalServer mServer;

    public HttpDownloadTaskTest(int connectType) {
        mConnectType = connectType;
    }

    @Before
    public void startServer() throws Exception {
        mServer = new LocalServer(exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Strips every non-digit from the header, so "bytes=5120-" yields 5120. This holds
            // only for an open-ended range with one number, the form the resume test expects.
            int from = (range == null) ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (from > 0) {
                // Content-Range is sent only for a partial answer; for an offset of 5120 it reads
                // "bytes 5120-19999/20000".
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
            }
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"pic.bin\"");
            // The body is always the slice from the offset to the end, so appending it to the
            // partial file rebuilds BODY.
            LocalServer.respond(exchange, from > 0 ? 206 : 200, Arrays.copyOfRange(BODY, from, BODY.length));
        });
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private DownloadRequest request(String fileName) {
        DownloadRequest req = new DownloadRequest();
        req.setRequestUrl(mServer.url("/file"));
        req.setHttpConnectType(mConnectType);
        req.setFileName(fileName);
        return req;
    }

    @Test
    public void savesBodyToNamedFileAndReportsProgress() throws Exception {
        // The "sub" folder does not exist yet, so the test also requires the task to create
        // missing parent directories.
        File target = new File(mFolder.getRoot(), "sub/a.bin");
        RecordingCallback callback = new RecordingCallback();

        new HttpDownloadTask(request(target.getPath()), callback).run();

        assertEquals(Arrays.asList("start", "code 200", "result", "finish"), callback.events);
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        // total and current hold the last values seen by onProcess, so both equal to the body
        // length means progress reached the end.
        assertEquals(BODY.length, callback.total);
        assertEquals(BODY.length, callback.current);
    }

    @Test
    public void pauseDuringTransferThenResumeWithRange() throws Exception {
        File target = new File(mFolder.getRoot(), "b.bin");
        final DownloadRequest req = request(target.getPath());
        // A 1024-byte buffer forces many reads of the 20000-byte body, so pausing at the first
        // progress callback leaves a file that is strictly partial.
        req.setBufferSize(1024);
        req.setSupportBreakpoint(true);
        // The one-element array lets the anonymous callback reach the task, which is assigned only
        // after the callback exists.
        final HttpDownloadTask[] task = new HttpDownloadTask[1];
        RecordingCallback pausing = new RecordingCallback() {
            @Override
            public void onProcess(IHttpRequest request, long total, long current) {
                // Setting PAUSE from inside the progress callback stops the transfer mid-stream,
                // so the expected events show a pause instead of a result.
                task[0].setState(ITask.State.PAUSE);
            }
        };
        task[0] = new HttpDownloadTask(req, pausing);

        task[0].run();

        assertEquals(Arrays.asList("start", "code 200", "pause", "finish"), pausing.events);
        // The length on disk after the pause is what the second run must send as the Range start.
        long partial = target.length();
        assertTrue(partial > 0 && partial < BODY.length);

        RecordingCallback callback = new RecordingCallback();
        // The same request object is reused, so the resume keeps the same file name and breakpoint
        // setting.
        new HttpDownloadTask(req, callback).run();

        assertEquals("bytes=" + partial + "-", mServer.headers.getFirst("Range"));
        assertEquals(Arrays.asList("start", "code 206", "result", "finish"), callback.events);
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        assertEquals(BODY.length, callback.total);
    }

    @Test
    public void usingTempDirMovesFileToItsNameWhenDone() throws Exception {
        final File target = new File(mFolder.getRoot(), "c.bin");
        DownloadRequest req = request(target.getPath());
        req.setUsingTempDir(true);
        final boolean[] targetSeenDuringTransfer = new boolean[1];
        RecordingCallback callback = new RecordingCallback() {
            @Override
            public void onProcess(IHttpRequest request, long total, long current) {
                // The or-assignment keeps a single sighting of the target from any progress
                // callback.
                targetSeenDuringTransfer[0] |= target.exists();
            }
        };

        new HttpDownloadTask(req, callback).run();

        assertEquals(Arrays.asList("start", "code 200", "result", "finish"), callback.events);
        // With the temp dir option, data is written elsewhere during the transfer and the named
        // file appears only once the download is done.
        assertFalse(targetSeenDuringTransfer[0]);
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void folderTargetTakesNameFromContentDisposition() throws Exception {
        // A folder is passed instead of a file path. The task must take "pic.bin" from
        // Content-Disposition and write the full path back into the request.
        DownloadRequest req = request(mFolder.getRoot().getPath());
        File expected = new File(mFolder.getRoot(), "pic.bin");
        // An older, longer file of that name is replaced, not overwritten in part.
        Files.write(expected.toPath(), new byte[BODY.length + 100]);

        new HttpDownloadTask(req, new RecordingCallback()).run();

        assertEquals(expected.getPath(), req.getFileName());
        assertArrayEquals(BODY, Files.readAllBytes(expected.toPath()));
    }
}
