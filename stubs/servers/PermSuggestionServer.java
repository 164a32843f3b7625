/*
 * Stand-in for the cloud-suggestion server of app permissions (CloudUpdater posts its PkgPermRequest to
 * it through LBERecommendPkgPerm; the real one cannot be had here): a small HTTP server on 127.0.0.1 at
 * a port chosen when it starts. It reads each request (its key also comes as the "key" parameter) and
 * answers a PkgPermResponse for the packages it names that the table it was given knows; the others get
 * nothing. The table: entries "pkg=accept,prompt,reject,forced,block" (decimal masks), each followed by
 * its descriptions ",permission:share of users who allow it:text", separated by ";". Point the setting
 * recommend_perm_url at url().
 */
package servers;

import com.sun.net.httpserver.HttpExchange;

import com.zenralix.protocol.LBERecommendPkgPermProtoBuf;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermSuggestionServer extends LoopbackServer {
    /** Package name to suggestion: accept, prompt, reject, forced, block masks. */
    private final Map<String, long[]> mMasks = new HashMap<String, long[]>();
    /** Package name to descriptions: permission id, share of users who allow it, text. */
    private final Map<String, List<String[]>> mDescs = new HashMap<String, List<String[]>>();
    private final List<String> mAsked = new ArrayList<String>();

    public PermSuggestionServer(String table) throws IOException {
        super("/recommend");
        for (String entry : table.split(";")) {
            if (!entry.contains("=")) {
                continue;
            }
            String pkg = entry.substring(0, entry.indexOf('=')).trim();
            String[] fields = entry.substring(entry.indexOf('=') + 1).split(",");
            long[] masks = new long[5];
            for (int i = 0; i < 5; i++) {
                masks[i] = Long.parseLong(fields[i].trim());
            }
            mMasks.put(pkg, masks);
            List<String[]> descs = new ArrayList<String[]>();
            for (int i = 5; i < fields.length; i++) {
                descs.add(fields[i].split(":", 3));
            }
            mDescs.put(pkg, descs);
        }
        start();
    }

    /** The package names of every request received, in order. */
    public synchronized List<String> asked() {
        return new ArrayList<String>(mAsked);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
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
        LBERecommendPkgPermProtoBuf.PkgPermResponse.Builder response = LBERecommendPkgPermProtoBuf.PkgPermResponse.newBuilder();
        for (LBERecommendPkgPermProtoBuf.PkgPermRequest.PkgInfo info : request.getInfosList()) {
            String pkg = info.getPackageName();
            synchronized (this) {
                mAsked.add(pkg);
            }
            long[] masks = mMasks.get(pkg);
            if (masks == null) {
                continue;
            }
            LBERecommendPkgPermProtoBuf.PkgPermResponse.PkgPermission.Builder permission =
                    LBERecommendPkgPermProtoBuf.PkgPermResponse.PkgPermission.newBuilder().setPackageName(pkg)
                            .setPermissionsAccept(masks[0]).setPermissionsPrompt(masks[1]).setPermissionsReject(masks[2])
                            .setForcedBits(masks[3]).setPermissionsBlocks(masks[4]);
            for (String[] desc : mDescs.get(pkg)) {
                permission.addInfos(LBERecommendPkgPermProtoBuf.PkgPermResponse.PkgPermission.PermissionInfo.newBuilder()
                        .setPermission(Long.parseLong(desc[0])).setRatio(Integer.parseInt(desc[1])).setDesc(desc[2]));
            }
            response.addPermissions(permission);
        }
        return response.build();
    }
}
