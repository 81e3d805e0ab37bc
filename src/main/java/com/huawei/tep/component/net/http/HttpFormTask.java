/*
 * Sends a multipart/form-data body built from the request's FormParts, separated by a fixed
 * boundary. createRuntimeRequestHeaders predicts the Content-Length from the same layout that
 * writeBody emits, so the two must change together.
 */
package com.huawei.tep.component.net.http;

import com.huawei.tep.exception.TepParamErrorException;

import java.io.OutputStream;
import java.util.List;

public class HttpFormTask extends HttpRequestTask {

    private static final String BOUNDARY = "---------------------------7d33a816d302b6";

    public HttpFormTask(IHttpRequest request, IHttpCallback callback) {
        super(request, callback);
    }

    @Override
    protected void checkParameters() throws TepParamErrorException {
        super.checkParameters();

        if (!(mRequest instanceof FormRequest)) {

            throw new RuntimeException("Unsupported request: " + mRequest.getClass().toString());
        }
    }

    @Override
    protected List<NameValuePair> createRuntimeRequestHeaders() {

        List<NameValuePair> headers = super.createRuntimeRequestHeaders();

        headers.add(new NameValuePair("Content-Type", "multipart/form-data; boundary=" + BOUNDARY));

        FormRequest req = (FormRequest) mRequest;
        List<FormPart> parts = req.getParts();
        // The count assumes part.getLength() equals the bytes part.write emits. With boundary
        // length L and one part of 100 bytes the total is 2 + (L+2) + 2 + 100 + (L+2+2) + 2;
        // boundaryLen includes the leading "--".
        long length = 2; // The leading CRLF
        int boundaryLen = (BOUNDARY.length() + 2);
        for (FormPart part : parts) {

            length += boundaryLen;
            length += 2; // CRLF
            length += part.getLength();
        }
        length += boundaryLen + 2; // Closing boundary with trailing "--"
        length += 2; // CRLF
        
        headers.add(new NameValuePair("Content-Length", String.valueOf(length)));

        return headers;
    }

    @Override
    protected void writeBody(OutputStream out) throws Exception {

        FormRequest req = (FormRequest) mRequest;

        List<FormPart> parts = req.getParts();
        byte[] prefix = "--".getBytes();

        // Leading CRLF
        out.write(FormPart.CRLF_bytes);
        
        // Each part is written as "--", the boundary and CRLF, followed by the part's own bytes.
        for (FormPart part : parts) {

            out.write(prefix);
            out.write(BOUNDARY.getBytes());
            out.write(FormPart.CRLF_bytes);

            part.write(out);
        }

        // The closing line is "--", the boundary, "--" and CRLF, matching the final three terms of
        // the length count.
        out.write(prefix);
        out.write(BOUNDARY.getBytes());
        out.write(prefix);
        out.write(FormPart.CRLF_bytes);

        out.flush();
    }
}
