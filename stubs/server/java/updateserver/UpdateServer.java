/*
 * Stand-in for the app's update server (DataManager.UPDATE_URL) and the other hosts its data
 * names: serves the files under a folder by the request's path, whatever the host, also as an
 * HTTP proxy (absolute URI in the request line), and over HTTPS behind a CONNECT tunnel, with a
 * certificate for updates.example that keytool makes at start and the JVM is told to trust. The
 * app reaches it through the JVM's http(s).proxyHost / http(s).proxyPort, so its own URLs stay as
 * written.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class UpdateServer {

    /** The sample data beside this server. */
    public static final File WWW = new File("stubs/server/www");

    private static SSLContext sTls;

    private final HttpServer mServer;
    private final HttpsServer mHttps;
    private final ServerSocket mTunnel;
    private final File mRoot;

    public UpdateServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
        mHttps = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(tls()));
        mHttps.createContext("/", this::serve);
        mHttps.start();
        mTunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!mTunnel.isClosed()) {
                try {
                    Socket client = mTunnel.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** The TLS keys of updates.example, made once by keytool. */
    private static synchronized SSLContext tls() throws IOException {
        if (sTls == null) {
            File store = File.createTempFile("updates", ".p12");
            store.delete();
            try {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                        "-genkeypair", "-alias", "updates", "-keyalg", "RSA", "-validity", "3650",
                        "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example",
                        "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in")
                        .inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, "stand-in".toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, "stand-in".toCharArray());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keys);
                sTls = SSLContext.getInstance("TLS");
                sTls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            } finally {
                store.delete();
            }
        }
        return sTls;
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers a CONNECT, whatever its host, and joins the client to the HTTPS server. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), mHttps.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) >= 0; last = last << 8 | b) {
                // skips the request head
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(in, server));
            pipe(server.getInputStream(), c);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    /** Starts a server on the folder and points the JVM's HTTP and HTTPS proxies at it. */
    public static UpdateServer startAsProxy(File root) throws IOException {
        UpdateServer server = new UpdateServer(root);
        server.useAsProxy();
        return server;
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(mTunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(sTls.getSocketFactory());
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mHttps.stop(0);
        try {
            mTunnel.close();
        } catch (IOException e) {
            // already closed
        }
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
