/*
 * Stand-in for the upload server of the gathered day records (UploadManager posts to it through
 * UploadWorker; the real one cannot be had here): a small HTTP server on 127.0.0.1 at a port chosen
 * when it starts. It reads each multipart/form-data POST into its named parts, keeps them, and
 * answers with the number of parts it took. Point the setting upload_url at url().
 */
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class UploadServer extends LoopbackServer {
    /** The parts of each upload, by name, in the order the uploads came. */
    public final List<Map<String, byte[]>> received = Collections.synchronizedList(new ArrayList<Map<String, byte[]>>());

    public UploadServer() throws IOException {
        super("/upload");
        start();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")) {
            String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : body.split(Pattern.quote(delimiter))) {
                int head = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (head < 0 || name < 0 || name > head) {
                    continue;
                }
                int end = part.endsWith("\r\n") ? part.length() - 2 : part.length();
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                        part.substring(head + 4, end).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        if (!parts.isEmpty()) {
            received.add(parts);
        }
        byte[] answer = String.valueOf(parts.size()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(parts.isEmpty() ? 400 : 200, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }
}
