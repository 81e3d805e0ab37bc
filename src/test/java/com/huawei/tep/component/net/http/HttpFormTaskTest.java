/*
 * Uploads a text field and a file as multipart form data through each connect type, then parses
 * the body the server received to check that both parts came through intact. The server answers
 * 200 with no body. LocalServer records the method, headers and body, and parse splits that body
 * at the boundary given in Content-Type.
 */
package com.huawei.tep.component.net.http;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.huawei.tep.test.LocalServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * A form upload through both connect types; the server parses the multipart body.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HttpFormTaskTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "connectType={0}")
    public static List<Object[]> connectTypes() {
        return Arrays.asList(new Object[] {0}, new Object[] {1});
    }

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final int mConnectType;

    private LocalServer mServer;

    public HttpFormTaskTest(int connectType) {
        mConnectType = connectType;
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void uploadsTextFieldAndFile() throws Exception {
        // The server is created inside the test, so stopServer depends on this test having set it.
        mServer = new LocalServer(exchange -> LocalServer.respond(exchange, 200, new byte[0]));
        byte[] content = new byte[3000];
        for (int i = 0; i < content.length; i++) {
            // The cast wraps, so byte values cycle through 0..255 and every value, including CR
            // and LF, appears in the file part.
            content[i] = (byte)i;
        }
        File file = mFolder.newFile("photo.jpg");
        Files.write(file.toPath(), content);
        FormRequest req = new FormRequest();
        req.setRequestUrl(mServer.url("/upload"));
        req.setHttpConnectType(mConnectType);
        // The non-ASCII character checks that text fields are sent as UTF-8.
        req.addPart(new FormPart("title", "h\u00e9llo"));
        req.addPart(new FormPart("file", file));
        RecordingCallback callback = new RecordingCallback();

        new HttpFormTask(req, callback).run();

        assertEquals(Arrays.asList("start", "code 200", "result", "finish"), callback.events);
        assertEquals("POST", mServer.method);
        // Content-Length must match the recorded body length.
        assertEquals(String.valueOf(mServer.body.length), mServer.headers.getFirst("Content-Length"));
        Map<String, String> parts = parse(mServer.headers.getFirst("Content-Type"), mServer.body);
        // The file part is compared as ISO-8859-1 text, which maps each byte to one char, so it
        // equals the raw content.
        assertEquals(Map.of("title", "h\u00e9llo", "file", new String(content, ISO_8859_1)), parts);
    }

    /**
     * Parses multipart/form-data as a server does: parts between boundaries, up to the closing
     * one, each a name from its headers and its data, decoded as UTF-8 for text fields.
     */
    private static Map<String, String> parse(String contentType, byte[] body) {
        // Takes everything after "boundary=", which assumes the boundary is the last parameter and
        // is unquoted.
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 turns every byte into a single char and back unchanged, so splitting the
        // string cannot corrupt binary data.
        String text = new String(body, ISO_8859_1);
        // A limit of -1 keeps trailing empty strings. Section 0 is whatever comes before the first
        // boundary, and the last section must be the closing "--\r\n".
        String[] sections = text.split(Pattern.quote("\r\n--" + boundary), -1);
        assertEquals("--\r\n", sections[sections.length - 1]);
        Map<String, String> parts = new HashMap<>();
        // Group 2 is set only when a filename follows the name, which marks a file part.
        Pattern name = Pattern.compile("name=\"([^\"]*)\"(; filename)?");
        for (int i = 1; i < sections.length - 1; i++) {
            // The blank line separates a part's headers from its data, and the data begins 4 chars
            // after it.
            int split = sections[i].indexOf("\r\n\r\n");
            Matcher m = name.matcher(sections[i].substring(0, split));
            m.find();
            String data = sections[i].substring(split + 4);
            // Text fields are turned back into bytes and decoded as UTF-8, while file data stays
            // as ISO-8859-1 chars.
            parts.put(m.group(1), m.group(2) != null ? data : new String(data.getBytes(ISO_8859_1), UTF_8));
        }
        return parts;
    }
}
