/*
 * What the stand-in servers share: a small HTTP server on 127.0.0.1 at a port chosen when it is made,
 * answering at one path through handle. Each server calls start at the end of its constructor, so no
 * request reaches handle before the server's own fields are set.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class LoopbackServer {
    private final HttpServer server;
    private final String path;

    protected LoopbackServer(String path) throws IOException {
        this.path = path;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, this::handle);
    }

    protected final void start() {
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;
}
