/*
 * Stand-in for the cloud-suggestion server of app permissions (CloudUpdater posts its PkgPermRequest to
 * it through LBERecommendPkgPerm; the real one cannot be had here): a small HTTP server on 127.0.0.1 at
 * a port chosen when it starts. It reads each request (its key also comes as the "key" parameter) and
 * answers a PkgPermResponse for the packages it names that its own small table knows; the others get
 * nothing. Point the setting recommend_perm_url at url().
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.zenralix.protocol.LBERecommendPkgPermProtoBuf;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermSuggestionServer {
    private static final long SEND_SMS = 1, LOCATION = 32, AUTO_START = 16384, READ_SMS = 268435456L,
            SHOW_WHEN_LOCKED = 36028797018963968L;

    /** Package name to suggestion: accept, prompt, reject, forced, block masks. */
    private static final Map<String, long[]> MASKS = new HashMap<String, long[]>();
    /** Package name to descriptions: permission id, text, share of users who allow it. */
    private static final Map<String, Object[][]> DESCS = new HashMap<String, Object[][]>();

    static {
        MASKS.put("com.example.sms", new long[] { READ_SMS | AUTO_START, 0, SEND_SMS, SEND_SMS, 0 });
        DESCS.put("com.example.sms", new Object[][] { { SEND_SMS, "Sends messages to premium numbers", 8 } });
        MASKS.put("com.example.map", new long[] { LOCATION, AUTO_START, 0, 0, SHOW_WHEN_LOCKED });
        DESCS.put("com.example.map", new Object[][] { { LOCATION, "Shows where you are on the map", 97 } });
    }

    private final HttpServer mServer;
    private final List<String> mAsked = new ArrayList<String>();

    public PermSuggestionServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/recommend", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/recommend";
    }

    /** The package names of every request received, in order. */
    public synchronized List<String> asked() {
        return new ArrayList<String>(mAsked);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] out = null;
        try {
            LBERecommendPkgPermProtoBuf.PkgPermRequest request =
                    LBERecommendPkgPermProtoBuf.PkgPermRequest.parseFrom(exchange.getRequestBody());
            String query = exchange.getRequestURI().getRawQuery();
            String key = query != null && query.startsWith("key=") ? URLDecoder.decode(query.substring(4), "UTF-8") : null;
            if ("POST".equals(exchange.getRequestMethod()) && request.getKey().equals(key)) {
                out = answer(request).toByteArray();
            }
        } catch (IOException e) {
            // not a request: answered below
        }
        exchange.sendResponseHeaders(out == null ? 400 : 200, out == null ? -1 : out.length);
        if (out != null) {
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        }
        exchange.close();
    }

    private LBERecommendPkgPermProtoBuf.PkgPermResponse answer(LBERecommendPkgPermProtoBuf.PkgPermRequest request) {
        LBERecommendPkgPermProtoBuf.PkgPermResponse.Builder rb = LBERecommendPkgPermProtoBuf.PkgPermResponse.newBuilder();
        for (LBERecommendPkgPermProtoBuf.PkgPermRequest.PkgInfo info : request.getInfosList()) {
            String pkg = info.getPackageName();
            synchronized (this) {
                mAsked.add(pkg);
            }
            long[] m = MASKS.get(pkg);
            if (m == null) {
                continue;
            }
            LBERecommendPkgPermProtoBuf.PkgPermResponse.PkgPermission.Builder pb =
                    LBERecommendPkgPermProtoBuf.PkgPermResponse.PkgPermission.newBuilder().setPackageName(pkg)
                            .setPermissionsAccept(m[0]).setPermissionsPrompt(m[1]).setPermissionsReject(m[2])
                            .setForcedBits(m[3]).setPermissionsBlocks(m[4]);
            for (Object[] d : DESCS.get(pkg)) {
                pb.addInfos(LBERecommendPkgPermProtoBuf.PkgPermResponse.PkgPermission.PermissionInfo.newBuilder()
                        .setPermission((Long) d[0]).setDesc((String) d[1]).setRatio((Integer) d[2]));
            }
            rb.addPermissions(pb);
        }
        return rb.build();
    }
}
