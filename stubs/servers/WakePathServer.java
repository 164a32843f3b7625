/*
 * Stand-in for the wake-path server (WakePathManager posts its WakePathRequest to it; the real one cannot
 * be had here): a small HTTP server on 127.0.0.1 at a port chosen when it starts. It undoes the transfer
 * form (TransferUtil), and answers from the request: for each app of the request one wake entry,
 * recommended rejected, with one rule per exported component and action that lets no other app wake it
 * that way (component type 1 receiver, 2 service, 3 activity, 4 provider -> wake type 4, 2, 1, 8).
 * Point the setting wakepath_server_url at url().
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.zenralix.protocol.LBEWakeEntryProto;
import com.zenralix.request.TransferUtil;

import java.io.IOException;
import java.io.OutputStream;

public class WakePathServer extends LoopbackServer {
    private static final int[] WAKE_TYPE_OF_COMPONENT = {0, 4, 2, 1, 8};

    public WakePathServer() throws IOException {
        super("/auth/wakes");
        start();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int code = 200;
        try {
            LBEWakeEntryProto.WakePathRequest request = LBEWakeEntryProto.WakePathRequest.parseFrom(
                    TransferUtil.decryptAndUnzip(exchange.getRequestBody().readAllBytes()));
            LBEWakeEntryProto.WakePathResponse.Builder response =
                    LBEWakeEntryProto.WakePathResponse.newBuilder().setStatus(0);
            for (LBEWakeEntryProto.Pkg pkg : request.getPkgsList()) {
                LBEWakeEntryProto.WakeEntryInfo.Builder entry = LBEWakeEntryProto.WakeEntryInfo.newBuilder()
                        .setId(pkg.getPkgName()).setName(pkg.getPkgName())
                        .setRecommend(LBEWakeEntryProto.Recommend.REJECT);
                for (LBEWakeEntryProto.Component component : pkg.getComponentsList()) {
                    for (String action : component.getIntentActionsList()) {
                        entry.addRuleList(LBEWakeEntryProto.RuleListInfo.newBuilder()
                                .setActionExpress(action).setClassNameExpress(component.getClassName())
                                .setCallerExpress("*").setCalleeExpress(pkg.getPkgName())
                                .setWakeType(WAKE_TYPE_OF_COMPONENT[component.getType()]));
                    }
                }
                response.addWakeInfos(entry);
            }
            answer = TransferUtil.zipAndEncrypt(response.build().toByteArray());
        } catch (Exception e) {
            code = 400;
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }
}
