/*
 * Stand-in for the crash-report server (CrashReporter posts to it through org.apache.http; the real
 * one cannot be had here): a small HTTP server on 127.0.0.1 at a port chosen when it starts. It
 * decodes each form-encoded POST into its fields, keeps them, and answers with the number of fields
 * it took. Point the setting crash_report_url at url().
 */
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CrashReportServer extends LoopbackServer {
    /** The fields of each report, in the order the reports came. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public CrashReportServer() throws IOException {
        super("/report/error_report.action");
        start();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if ("POST".equals(exchange.getRequestMethod())) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        if (!fields.isEmpty()) {
            received.add(fields);
        }
        byte[] answer = String.valueOf(fields.size()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(fields.isEmpty() ? 400 : 200, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }
}
