// Stands in for the Dropbox API servers: a local replacement of the files/upload endpoint the app uses.
package com.dropbox.standin;

import com.dropbox.core.http.HttpRequestor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the stand-in for the Dropbox API servers here.
 * An HttpRequestor that answers the SDK's upload request itself: it stores the uploaded bytes
 * under a local folder (at the "path" of the Dropbox-API-Arg header) and answers with the stored
 * file's metadata. Any other request gets 404.
 */
public class LocalDropboxServer extends HttpRequestor {

    private static final JsonFactory JSON = new JsonFactory();

    private final File root;
    private final AtomicLong revisions = new AtomicLong(0x100000000L); // 9+ hex digits, as revs need

    public LocalDropboxServer(File root) {
        this.root = root;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        return answer(404, "not_found");
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) {
        // Only /2/files/upload is handled here; any other POST endpoint gets 404, whereas the
        // Dropbox API serves many more.
        return new Request(url.endsWith("/2/files/upload"), headers);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return new Request(false, headers);
    }

    private class Request extends Uploader {
        private final boolean upload;
        private final Map<String, String> headers = new HashMap<>();
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Request(boolean upload, Iterable<Header> headers) {
            this.upload = upload;
            for (Header header : headers)
                this.headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue());
        }

        @Override public OutputStream getBody() { return body; }
        @Override public void close() { }
        @Override public void abort() { body.reset(); }

        @Override
        public Response finish() throws IOException {
            if (!upload)
                return answer(404, "not_found");
            String auth = headers.get("authorization");
            // Any non-empty Bearer token is accepted here, whereas the Dropbox API answers 401 to
            // a token it did not issue.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7)
                return answer(401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
            String path = argPath(headers.get("dropbox-api-arg"));
            File target = path == null || !path.startsWith("/") ? null : new File(root, path.substring(1));
            if (target == null || !target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
                return answer(400, "Error in call to API function \"files/upload\": bad path");

            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                body.writeTo(out);
            }

            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            String now = utc.format(new Date());
            String rev = Long.toHexString(revisions.incrementAndGet());

            ByteArrayOutputStream json = new ByteArrayOutputStream();
            try (JsonGenerator g = JSON.createGenerator(json)) {
                g.writeStartObject();
                g.writeStringField("name", target.getName());
                g.writeStringField("id", "id:" + rev);
                g.writeStringField("client_modified", now);
                g.writeStringField("server_modified", now);
                g.writeStringField("rev", rev);
                g.writeNumberField("size", body.size());
                g.writeStringField("path_lower", path.toLowerCase(Locale.ROOT));
                g.writeStringField("path_display", path);
                g.writeEndObject();
            }
            return new Response(200, new ByteArrayInputStream(json.toByteArray()), type("application/json"));
        }
    }

    /** The top-level "path" of the JSON argument, or null. */
    private static String argPath(String arg) {
        if (arg == null)
            return null;
        try (JsonParser p = JSON.createParser(arg)) {
            if (p.nextToken() != JsonToken.START_OBJECT)
                return null;
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String field = p.getCurrentName();
                p.nextToken();
                if ("path".equals(field))
                    return p.getText();
                p.skipChildren();
            }
        } catch (IOException e) {
            // unreadable argument: treated as no path
        }
        return null;
    }

    private static Response answer(int status, String text) {
        String contentType = text.startsWith("{") ? "application/json" : "text/plain";
        return new Response(status, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), type(contentType));
    }

    private static Map<String, List<String>> type(String contentType) {
        return Collections.singletonMap("Content-Type", Collections.singletonList(contentType));
    }
}
