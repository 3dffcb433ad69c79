/*
 * Stand-in for the app's update server (DataManager.UPDATE_URL) and the other hosts its data
 * names: serves the files under a folder by the request's path, whatever the host, also as an
 * HTTP proxy (absolute URI in the request line). The app reaches it through the JVM's
 * http.proxyHost / http.proxyPort, so its own URLs stay as written.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

    /** The sample data beside this server. */
    public static final File WWW = new File("stubs/server/www");

    private final HttpServer mServer;
    private final File mRoot;

    public UpdateServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    /** Starts a server on the folder and points the JVM's HTTP proxy at it. */
    public static UpdateServer startAsProxy(File root) throws IOException {
        UpdateServer server = new UpdateServer(root);
        server.useAsProxy();
        return server;
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(mRoot, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(mRoot.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "xml": return "text/xml; charset=UTF-8";
            case "html": return "text/html; charset=UTF-8";
            case "pdf": return "application/pdf";
            default: return "image/png";
        }
    }
}
