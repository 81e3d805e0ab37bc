/*
 * Runs one HTTP request as a background task and reports each stage to a callback: onStart, then
 * onResponseCode and onResult (or onError or onCancel), then onFinish. The request's connect type
 * picks the transport: 0 uses a fresh HttpURLConnection, anything else uses one HttpClient shared
 * by all tasks. Both paths take the same steps in the same order: check the URL, build an escaped
 * URI, apply timeouts and headers, check for cancellation, send the body (gzipped if asked), then
 * collect the status and lower-cased headers into a response object and read the whole body into
 * memory, un-gzipping it when Content-Encoding says gzip. Success sets the state to FINISH and
 * failure sets ERROR, while a CANCEL, PAUSE or TIMEOUT state found at a checkpoint ends the
 * request through onCancel. Protected hooks let subclasses change connection setup, headers, the
 * response type and body handling.
 */
package com.huawei.tep.component.net.http;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntityEnclosingRequest;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpOptions;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.client.methods.HttpTrace;
import ch.boye.httpclientandroidlib.conn.params.ConnManagerParams;
import ch.boye.httpclientandroidlib.conn.params.ConnPerRouteBean;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpRequestRetryHandler;
import ch.boye.httpclientandroidlib.impl.conn.tsccm.ThreadSafeClientConnManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import com.huawei.tep.component.task.BaseTask;
import com.huawei.tep.component.task.ITask;
import com.huawei.tep.exception.TepParamErrorException;
import com.huawei.tep.utils.FileUtil;
import com.huawei.tep.utils.Logger;
import com.huawei.tep.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequestTask extends BaseTask {
    private static final String TAG = "HttpRequestTask";

    /**
     * Mutable static, so a change affects every task; it sizes the buffered streams around the
     * upload and the download on the HttpURLConnection path.
     */
    protected static int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * Built once by createHttpClient on first use; nothing in this class clears it, so proxy and
     * thread counts are read from HttpConfig only at that moment.
     */
    private static DefaultHttpClient sClient = null;

    protected IHttpRequest mRequest;

    /**
     * Volatile so that a callback swapped through setCallback from another thread is seen by the
     * thread running the task.
     */
    protected volatile IHttpCallback mCallback;

    /**
     * The callback is not checked here, but run calls it unconditionally, so it must be non-null
     * before the task runs.
     */
    public HttpRequestTask(IHttpRequest httpRequest, IHttpCallback callback) {
        mRequest = httpRequest;
        mCallback = callback;
    }

    public IHttpRequest getHttpRequest() {
        return mRequest;
    }

    IHttpCallback getCallback() {
        return mCallback;
    }

    void setCallback(IHttpCallback callback) {
        mCallback = callback;
    }

    @Override
    public void run() {
        // Lowers the priority of whichever thread runs the task, so network work yields to
        // foreground threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // onFinish is still reached after an error or a cancel, because both run methods catch
        // every Throwable themselves.
        mCallback.onStart(mRequest);
        // 0 表示使用 HttpURLConnection，其余使用 HttpClient
        if (mRequest.getHttpConnectType() == 0) {
            this.run_HttpURLConnection();
        } else {
            this.run_HttpClient();
        }

        mCallback.onFinish(mRequest);
    }

    /**
     * Order matters here: the method, timeouts and doOutput must be set before connect(), and the
     * body must be written before getResponseCode, which completes the request.
     */
    protected void run_HttpURLConnection() {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            checkParameters();

            conn = createConnection();

            setConnectionProperty(conn);

            setRequestHeaders(conn);

            // First cancellation checkpoint, so a task cancelled while queued opens no connection;
            // the InterruptedException goes to handleException, which reports onCancel.
            checkInterrput();

            conn.connect();

            // 写body
            if (Request.canOutput(mRequest.getRequestMethod())) {
                OutputStream os = new BufferedOutputStream(conn.getOutputStream(), DEFAULT_BUFFER_SIZE);
                // The gzip stream wraps the buffered one, and createRuntimeRequestHeaders has
                // already added the matching Content-Encoding header.
                if (isWriteWithGzip()) {
                    os = new GZIPOutputStream(os);
                }
                this.writeBody(os);
                os.flush();
                // Closing the outermost stream writes the gzip trailer; without it the server
                // would receive a truncated gzip body.
                os.close();
            }

            checkInterrput();

            int responseCode = conn.getResponseCode();
            IResponse httpResponse = createResponse();
            httpResponse.setResponseCode(responseCode);
            Map<String, String> fields = new HashMap<String, String>();
            // A name can map to several values; getHeaderField returns only the last one, so a
            // single value per lower-cased name is kept.
            Set<Map.Entry<String, List<String>>> entrys = conn.getHeaderFields().entrySet();
            for (Map.Entry<String, List<String>> entry : entrys) {
                // 状态行的key为null
                if (entry.getKey() != null) {
                    fields.put(entry.getKey().toLowerCase(Locale.US),
                            conn.getHeaderField(entry.getKey()));
                }
            }
            httpResponse.setHeaderFields(fields);
            // The hook runs before onResponseCode, and any exception it throws ends the request
            // through onError.
            handleResponseHeaders(httpResponse);
            if (HttpConfig.needWriteLog(Log.DEBUG)) {
                Logger.d(TAG, "responseCode: " + responseCode);
            }
            mCallback.onResponseCode(mRequest, httpResponse);

            // 获取响应，根据content-encoding判断是否为gzip
            try {
                is = conn.getInputStream();
            } catch (FileNotFoundException e) {
                is = conn.getErrorStream();
            }
            // On error statuses getInputStream throws FileNotFoundException, so the error stream
            // is read instead. It is null when there is no body, which is read like HttpClient's
            // missing entity. Gzip decoding applies to either stream.
            if (is != null) {
                if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                    is = new GZIPInputStream(is);
                }
                // The whole body is loaded into memory, so a very large download costs its full
                // size in heap.
                readResponseData(new BufferedInputStream(is, DEFAULT_BUFFER_SIZE), httpResponse);
            }
            mCallback.onResult(mRequest, httpResponse);

            // FINISH is set only after onResult returns; if onResult throws, the task ends in
            // ERROR and onError follows onResult.
            setState(ITask.State.FINISH);
        } catch (Throwable e) {
            handleException(e);
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, so the connection is always released; the
                // input stream is closed after it.
                conn.disconnect();
            }
            FileUtil.closeStream(is);
        }
    }

    /**
     * Only emptiness is checked here; a malformed URL fails later in parseURI and is reported
     * through onError.
     */
    protected void checkParameters() throws TepParamErrorException {
        if (StringUtil.isNullOrEmpty(mRequest.getRequestUrl())) {
            throw new TepParamErrorException("URL is null");
        }
    }

    protected HttpURLConnection createConnection() throws MalformedURLException,
            ProtocolException, IOException, Exception {
        HttpURLConnection httpConn = null;
        // 先经URI转换为ASCII形式的URL
        URI uri = parseURI();
        // toASCIIString also percent-encodes non-ASCII characters as UTF-8, which new URL(String)
        // would not do by itself.
        URL url = new URL(uri.toASCIIString());

        // Read for every connection, unlike the HttpClient path, where the proxy is fixed when the
        // shared client is built.
        Proxy proxy = HttpConfig.getProxy();

        if (proxy != null) {
            if (HttpConfig.needWriteLog(Log.INFO)) {
                Logger.i(TAG, "Open with proxy: " + proxy.toString());
            }
        }

        if (!url.getProtocol().toLowerCase(Locale.US).equals("https")) {
            httpConn = (HttpURLConnection)(proxy == null ? url.openConnection() : url.openConnection(proxy));
        } else {
            httpConn = getHttpsConn(url, proxy);
        }

        return httpConn;
    }

    protected void setConnectionProperty(HttpURLConnection httpConn) throws Exception {
        // SDK 13 以上禁用 keep-alive
        if (null != Build.VERSION.SDK && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            // This runs before setRequestHeaders, so a caller-supplied Connection header replaces
            // this value.
            httpConn.setRequestProperty("Connection", "close");
        }
        httpConn.setInstanceFollowRedirects(mRequest.isFollowRedirects());
        // Caches are off so every call reaches the network.
        httpConn.setUseCaches(false);
        httpConn.setRequestMethod(mRequest.getRequestMethod());

        httpConn.setConnectTimeout(mRequest.getConnectTimeout());
        httpConn.setReadTimeout(mRequest.getReadTimeout());

        if (Request.canOutput(mRequest.getRequestMethod())) {
            httpConn.setDoOutput(true);
        }
    }

    protected HttpURLConnection getHttpsConn(URL url, Proxy proxy) throws IOException {
        // If the URL handler returns something other than an HttpsURLConnection, the cast throws
        // and the request ends through onError.
        return (HttpsURLConnection)(proxy == null ? url.openConnection() : url.openConnection(proxy));
    }

    /**
     * Both paths use this: directly on the HttpURLConnection path and through the wrapper entity
     * on the HttpClient path. A null body writes nothing, so the request goes out with an empty
     * body.
     */
    protected void writeBody(OutputStream os) throws Exception {
        byte[] body = mRequest.getBody();
        if (body != null) {
            os.write(body);
        } else {
            if (HttpConfig.needWriteLog(Log.WARN)) {
                Logger.w(TAG, "No http body");
            }
        }
    }

    /**
     * Caller headers are applied first and runtime headers second; setRequestProperty replaces
     * earlier values, so a runtime header wins over a caller header of the same name.
     */
    protected void setRequestHeaders(HttpURLConnection conn) {
        List<NameValuePair> headers = mRequest.getRequestProperties();
        if (headers != null) {
            for (NameValuePair p : headers) {
                conn.setRequestProperty(p.getName(), p.getValue());
            }
        }

        headers = createRuntimeRequestHeaders();
        if (headers != null) {
            for (NameValuePair p : headers) {
                conn.setRequestProperty(p.getName(), p.getValue());
            }
        }
    }

    /**
     * Subclasses can add headers here; on the HttpClient path a "Content-Length" entry is taken as
     * the body length rather than sent as a header.
     */
    protected List<NameValuePair> createRuntimeRequestHeaders() {
        List<NameValuePair> headers = new ArrayList<NameValuePair>();

        if (this.isWriteWithGzip()) {
            headers.add(new NameValuePair("Content-Encoding", "gzip"));
        }

        return headers;
    }

    protected IResponse createResponse() throws ClassNotFoundException {
        return new Response();
    }

    protected void handleResponseHeaders(final IResponse httpResponse) throws Exception {
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; an empty body gives a zero-length array,
     * not null. The input stream is not closed here; the caller closes it.
     */
    protected void readResponseData(InputStream is, final IResponse httpResponse) throws Exception {
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream(1024);

            byte[] buffer = new byte[1024];
            for (int c = is.read(buffer); c != -1; c = is.read(buffer)) {
                bos.write(buffer, 0, c);
            }

            httpResponse.setBytes(bos.toByteArray());
        } finally {
            if (bos != null) {
                bos.close();
            }
        }
    }

    /**
     * An InterruptedException leaves the state alone, since it was already CANCEL, PAUSE or
     * TIMEOUT when thrown. Every other Throwable, Errors included, sets ERROR before onError.
     */
    protected void handleException(Throwable e) {
        if (e instanceof InterruptedException) {
            mCallback.onCancel(mRequest);
        } else {
            setState(ITask.State.ERROR);
            mCallback.onError(mRequest, e);
        }
    }

    // ---------------------------------------------------------
    // HttpClient

    protected void run_HttpClient() {
        // Same stages as the HttpURLConnection path, except that the body is streamed by an entity
        // while the shared client executes the request.
        if (HttpConfig.needWriteLog(Log.VERBOSE)) {
            Logger.v(TAG, "run_HttpClient");
        }

        HttpRequestBase httpRequest = null;
        HttpRequestTaskWrapperEntity wrapperEntity = null;
        InputStream is = null;
        try {
            checkParameters();

            if (sClient == null) {
                // createHttpClient is synchronized and checks again, so tasks racing on first use
                // still create only one client.
                createHttpClient();
            }

            URI uri = parseURI();

            httpRequest = createHttpRequest(uri);

            setConnectionProperty(httpRequest);

            setRequestHeaders(httpRequest);

            checkInterrput();

            // 写body
            if (httpRequest instanceof HttpEntityEnclosingRequest) {
                HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest)httpRequest;
                // contentLength may already be set from a runtime Content-Length header; otherwise
                // it comes from the body, for example a 300-byte body gives 300. With no body it
                // stays -1, meaning unknown.
                if (contentLength == -1 && mRequest.getBody() != null) {
                    contentLength = mRequest.getBody().length;
                }
                // The entity calls back into writeBody when the client sends the request, so the
                // body is written inside execute.
                wrapperEntity = new HttpRequestTaskWrapperEntity(this, contentLength);
                request.setEntity(wrapperEntity);
            }

            HttpResponse httpResponse;
            try {
                httpResponse = sClient.execute(httpRequest);
            } catch (IOException e) {
                // 写body时被中断，则抛出中断异常而非IOException
                if (wrapperEntity != null && wrapperEntity.isInterrupted()) {
                    // The entity must turn an InterruptedException into an IOException to fit
                    // writeTo; the original is kept so a cancel during upload ends in onCancel
                    // rather than onError.
                    throw wrapperEntity.getInterruptedException();
                }
                throw e;
            }

            checkInterrput();

            // 获取responseCode
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            IResponse response = createResponse();
            response.setResponseCode(responseCode);
            Map<String, String> fields = new HashMap<String, String>();
            // Names are lower-cased and later duplicates overwrite earlier ones, so the last
            // header of a given name wins.
            for (Header header : httpResponse.getAllHeaders()) {
                if (HttpConfig.needWriteLog(Log.VERBOSE)) {
                    Logger.v(TAG, "Hader: " + header.getName() + ": " + header.getValue());
                }
                // header name转为小写
                fields.put(header.getName().toLowerCase(Locale.US), header.getValue());
            }
            response.setHeaderFields(fields);
            handleResponseHeaders(response);
            if (HttpConfig.needWriteLog(Log.DEBUG)) {
                Logger.d(TAG, "responseCode: " + responseCode);
            }
            mCallback.onResponseCode(mRequest, response);

            // 获取响应，根据content-encoding判断是否为gzip
            if (httpResponse.getEntity() != null) {
                is = httpResponse.getEntity().getContent();
                // Only gzip is decoded; any other content encoding is passed on raw.
                Header header = httpResponse.getEntity().getContentEncoding();
                if (header != null && "gzip".equalsIgnoreCase(header.getValue())) {
                    is = new GZIPInputStream(is);
                }
                readResponseData(is, response);
            }
            mCallback.onResult(mRequest, response);
            setState(ITask.State.FINISH);
        } catch (Throwable e) {
            if (httpRequest != null) {
                // Aborting stops the request so that its connection is not left held in the shared
                // pool after a failure.
                httpRequest.abort();
            }
            handleException(e);
        } finally {
            FileUtil.closeStream(is);
        }
    }

    /**
     * Static synchronized, so it locks on the class and only one client is ever assigned even when
     * many tasks start at once.
     */
    protected static synchronized void createHttpClient() throws Exception {
        // 只在第一次调用时创建
        if (sClient != null) {
            return;
        }

        HttpParams params = new BasicHttpParams();

        // The pool is sized for every worker thread at once, both per route and in total; for
        // example 3 common, 2 download and 1 upload threads give 6 connections, even if all go to
        // one host.
        int maxConnection = HttpConfig.getCommonHttpThreadNum()
                + HttpConfig.getDownloadThreadNum()
                + HttpConfig.getUploadThreadNum();
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(maxConnection);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();

        Scheme sch = new Scheme("https", 443, sslSocketFactory);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry
                .register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        schemeRegistry.register(sch);

        ThreadSafeClientConnManager threadSafeConnManager = new ThreadSafeClientConnManager(
                params, schemeRegistry);
        threadSafeConnManager.setMaxTotal(maxConnection);

        DefaultHttpClient client = new DefaultHttpClient(threadSafeConnManager, params);

        // A retry count of 0 with request-sent retries disabled means failed requests are never
        // re-sent by the client; they go straight to onError.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));

        HttpHost proxy = HttpConfig.getHttpHost();
        if (proxy != null) {
            if (HttpConfig.needWriteLog(Log.INFO)) {
                Logger.i(TAG, "Open with proxy: " + proxy.toString());
            }
            // The default proxy is stored on the shared client's params, so it applies to every
            // request and is never read again.
            client.getParams().setParameter("http.route.default-proxy", proxy);
        }

        sClient = client;
    }

    protected HttpRequestBase createHttpRequest(URI uri) throws Exception {
        HttpRequestBase httpRequest = null;
        // Matching is exact and case-sensitive: "get" or any method not listed, such as HEAD, is
        // logged and gets null.
        if (mRequest.getRequestMethod().equals("GET")) {
            httpRequest = new HttpGet(uri);
        } else if (mRequest.getRequestMethod().equals("POST")) {
            httpRequest = new HttpPost(uri);
        } else if (mRequest.getRequestMethod().equals("PUT")) {
            httpRequest = new HttpPut(uri);
        } else if (mRequest.getRequestMethod().equals("DELETE")) {
            httpRequest = new HttpDelete(uri);
        } else if (mRequest.getRequestMethod().equals("OPTIONS")) {
            httpRequest = new HttpOptions(uri);
        } else if (mRequest.getRequestMethod().equals("TRACE")) {
            httpRequest = new HttpTrace(uri);
        } else {
            if (HttpConfig.needWriteLog(Log.ERROR)) {
                Logger.e(TAG, "Unsupported method for HttpClient: " + mRequest.getRequestMethod());
            }
            return null;
        }

        HttpParams params = httpRequest.getParams();
        // These per-request params override the client defaults; the timeouts are in milliseconds,
        // and redirect handling follows the request's setting.
        params.setParameter("http.connection.timeout", mRequest.getConnectTimeout());
        params.setParameter("http.socket.timeout", mRequest.getReadTimeout());
        params.setParameter("http.socket.buffer-size", mRequest.getSocketBufferSize());
        params.setParameter("http.protocol.handle-redirects", mRequest.isFollowRedirects());

        return httpRequest;
    }

    protected void setConnectionProperty(HttpRequestBase httpRequest) throws Exception {
    }

    /**
     * Body length handed to the entity; -1 means unknown. It is set by setRequestHeaders and read
     * in run_HttpClient.
     */
    private long contentLength = -1;

    protected void setRequestHeaders(HttpRequestBase httpRequest) {
        List<NameValuePair> headers = mRequest.getRequestProperties();
        if (headers != null) {
            for (NameValuePair p : headers) {
                httpRequest.setHeader(p.getName(), p.getValue());
            }
        }

        headers = createRuntimeRequestHeaders();
        if (headers != null) {
            for (NameValuePair p : headers) {
                // Content-Length 由实体给出，不作为头设置
                if (p.getName().equals("Content-Length")) {
                    // HttpClient takes the length from the entity, so the value is stored rather
                    // than sent; a non-numeric value throws NumberFormatException, which goes to
                    // onError. Caller headers are not screened this way.
                    contentLength = Long.parseLong(p.getValue());
                } else {
                    httpRequest.setHeader(p.getName(), p.getValue());
                }
            }
        }
    }

    // ------------------------------------------------------------
    // Utils

    protected URI parseURI() throws Exception {
        String requestUrl = mRequest.getRequestUrl();
        // Parsing here rejects malformed URLs with MalformedURLException, which ends up in
        // onError.
        URL url = new URL(requestUrl);

        String query = null;
        if (!TextUtils.isEmpty(url.getQuery())) {
            query = url.getQuery();
        } else {
            String paramsString = mRequest.getParamsString();
            query = TextUtils.isEmpty(paramsString) ? null : paramsString;
        }

        URI uri = null;
        // -1 means the URL has no explicit port, so host:port is passed as the authority only when
        // one is given. User info and any fragment are not carried into the URI.
        if (url.getPort() != -1) {
            // This constructor quotes illegal characters, including '%'.
            uri = new URI(url.getProtocol(), url.getHost() + ":" + url.getPort(), url.getPath(),
                    query, null);
        } else {
            uri = new URI(url.getProtocol(), url.getHost(), url.getPath(), query, null);
        }
        // An escape already in the URL, such as "%20", is restored rather than sent as "%2520".
        uri = new URI(uri.toString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));

        if (HttpConfig.needWriteLog(Log.INFO)) {
            Logger.i(TAG, "URI: " + uri.toASCIIString());
        }

        return uri;
    }

    /**
     * Read by both paths and by the wrapper entity, so an override changes the header, the stream
     * wrapping and the reported length together.
     */
    protected boolean isWriteWithGzip() {
        return mRequest.isWriteWithGzip();
    }

    /*
     * checkInterrput : <br>
     * void <br>
     * 
     * @throws InterruptedException
     */
    final protected void checkInterrput() throws InterruptedException {
        // All three states are handled alike. The shown paths check once before sending and once
        // after the body or execute, so a cancel during the body takes effect only if writeBody
        // itself checks.
        if (getState() == ITask.State.CANCEL || getState() == ITask.State.PAUSE ||
                getState() == ITask.State.TIMEOUT) {
            Logger.i(TAG, "Request " + mRequest.getRequestID() + " interrputed, state = "
                    + getState());
            throw new InterruptedException("CanceledOrPaused");
        }
    }
}
