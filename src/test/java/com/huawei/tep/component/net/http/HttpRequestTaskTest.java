/*
 * Drives request tasks against a local server once per connect type. The tests cover GET with
 * query parameters and a gzip reply, an error status, POST bodies with and without gzip, and the
 * paths that end in error or cancel without a response. Each test creates a server with its own
 * handler, runs the task on the test thread and compares the callback's event list with the
 * expected order. The server's recorded method, query, headers and body show what went over the
 * wire.
 */
package com.huawei.tep.component.net.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.tep.component.task.ITask;
import com.huawei.tep.exception.TepParamErrorException;
import com.huawei.tep.test.LocalServer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Requests through both connect types: 0 is HttpURLConnection, 1 the shared HttpClient.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HttpRequestTaskTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "connectType={0}")
    public static List<Object[]> connectTypes() {
        return Arrays.asList(new Object[] {0}, new Object[] {1});
    }

    private final int mConnectType;

    private LocalServer mServer;

    public HttpRequestTaskTest(int connectType) {
        mConnectType = connectType;
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private Request request(String path) {
        Request req = new Request();
        // A null path gives an empty URL, which drives the parameter-error path.
        req.setRequestUrl(path == null ? "" : mServer.url(path));
        req.setHttpConnectType(mConnectType);
        return req;
    }

    @Test
    public void getSendsParamsAndHeadersAndReadsGzipResponse() throws Exception {
        // The reply is gzipped ahead of time, so the handler sends fixed bytes marked with
        // Content-Encoding gzip.
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(gzipped);
        gz.write("hello".getBytes(UTF_8));
        // close writes the gzip trailer; without it the compressed bytes would be incomplete.
        gz.close();
        mServer = new LocalServer(exchange -> {
            exchange.getResponseHeaders().add("X-Reply", "ok");
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            LocalServer.respond(exchange, 200, gzipped.toByteArray());
        });
        Request req = request("/get");
        req.setParams(Arrays.asList(new NameValuePair("a", "1"), new NameValuePair("b", "x y")));
        req.setRequestProperties(Collections.singletonList(new NameValuePair("X-Caller", "me")));
        RecordingCallback callback = new RecordingCallback();
        HttpRequestTask task = new HttpRequestTask(req, callback);

        task.run();

        assertEquals(Arrays.asList("start", "code 200", "result", "finish"), callback.events);
        assertEquals("GET", mServer.method);
        // The space in "x y" must arrive as %20, not as +.
        assertEquals("a=1&b=x%20y", mServer.rawQuery);
        assertEquals("me", mServer.headers.getFirst("X-Caller"));
        // The header map is read with a lower-case key, while getHeaderField is read with the name
        // as sent.
        assertEquals("ok", callback.response.getHeaderFields().get("x-reply"));
        assertEquals("ok", callback.response.getHeaderField("X-Reply"));
        // The body must come back already decompressed.
        assertEquals("hello", new String(callback.response.getBytes(), UTF_8));
        assertEquals(ITask.State.FINISH, task.getState());
    }

    @Test
    public void errorStatusWithEmptyBodyIsAResultAndEncodedUrlIsSentAsIs() throws Exception {
        // respond sends a length of -1 for an empty body, so the 404 carries no body at all.
        mServer = new LocalServer(exchange -> LocalServer.respond(exchange, 404, new byte[0]));
        RecordingCallback callback = new RecordingCallback();

        // The path is already percent-encoded and the raw query must arrive unchanged, so the task
        // must not encode it a second time.
        new HttpRequestTask(request("/get?q=a%2Fb%20c"), callback).run();

        assertEquals(Arrays.asList("start", "code 404", "result", "finish"), callback.events);
        assertEquals("q=a%2Fb%20c", mServer.rawQuery);
    }

    @Test
    public void postSendsBodyPlainAndGzipped() throws Exception {
        mServer = new LocalServer(exchange -> LocalServer.respond(exchange, 204, new byte[0]));
        byte[] payload = "name=value&other=\u4e2d\u6587".getBytes(UTF_8);
        // One server serves both runs, and the second request overwrites its recorded fields.
        for (boolean gzip : new boolean[] {false, true}) {
            Request req = request("/post");
            req.setRequestMethod("POST");
            req.setBody(payload);
            req.setWriteWithGzip(gzip);
            RecordingCallback callback = new RecordingCallback();

            new HttpRequestTask(req, callback).run();

            assertEquals(Arrays.asList("start", "code 204", "result", "finish"), callback.events);
            assertEquals("POST", mServer.method);
            assertEquals(gzip ? "gzip" : null, mServer.headers.getFirst("Content-Encoding"));
            // LocalServer inflates the body when Content-Encoding is gzip, so both runs must
            // record the original payload.
            assertArrayEquals(payload, mServer.body);
        }
    }

    @Test
    public void emptyUrlFailsAndCancelledTaskSendsNothing() throws Exception {
        mServer = new LocalServer(exchange -> LocalServer.respond(exchange, 200, new byte[0]));
        RecordingCallback callback = new RecordingCallback();
        HttpRequestTask task = new HttpRequestTask(request(null), callback);

        task.run();

        assertEquals(Arrays.asList("start", "error", "finish"), callback.events);
        // An empty URL is reported through onError as a parameter error, with no response-code
        // callback before it.
        assertTrue(callback.error instanceof TepParamErrorException);
        assertEquals(ITask.State.ERROR, task.getState());

        callback = new RecordingCallback();
        task = new HttpRequestTask(request("/get"), callback);
        // The task is cancelled before run: start and finish still fire, but the server gets no
        // request.
        task.setState(ITask.State.CANCEL);

        task.run();

        assertEquals(Arrays.asList("start", "cancel", "finish"), callback.events);
        assertEquals(0, mServer.requests.get());
    }
}
