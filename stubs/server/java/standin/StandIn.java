/*
 * Stand-in server, not the real service: a small local replacement for the location cloud the SDKs
 * talk to (HTTPS enrollment, the mist-ep-v0 websocket), run on this machine's loopback. It also
 * hosts the other stand-in servers: their classes add handlers to https() and http().
 * Host names reach it through -Djdk.net.hosts.file (stubs/hosts); TLS uses a CA made for it
 * (stubs/server/ca.p12), whose certificate the SDKs' res/raw resources hold.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    /** Port of the HTTPS hosts and of the websocket: the clients use the default ports. */
    public static final int HTTPS_PORT = 443;
    public static final int HTTP_PORT = 80;
    static final char[] PASSWORD = "standin".toCharArray();

    private static StandIn instance;

    private final SSLContext tls;
    private HttpsServer https;
    private HttpServer http;
    private Cloud.Socket socket;
    /** Loopback address of the HTTP(S) hosts; the websocket hosts use the next one. */
    private String address;

    private StandIn(SSLContext tls) {
        this.tls = tls;
    }

    /** Starts the stand-in once per JVM and returns it; later calls return the running one. */
    public static synchronized StandIn start() {
        if (instance == null) {
            try {
                StandIn s = new StandIn(context());
                s.bind();
                Cloud.install(s.https);
                RestKitStandIn.install(s.https);
                MicelloStandIn.install(s.https);
                VenueStandIn.install(s.https);
                s.writeHosts();
                instance = s;
            } catch (Exception e) {
                throw new IllegalStateException("stand-in did not start", e);
            }
        }
        return instance;
    }

    /** The HTTPS server (port 443) of every HTTPS host in stubs/hosts. */
    public static HttpsServer https() {
        return start().https;
    }

    /** The plain HTTP server (port 80) of the same hosts. */
    public static HttpServer http() {
        return start().http;
    }

    /** The stand-in's data directory (stubs/server). */
    public static File dir() {
        return new File(System.getProperty("standin.dir", "stubs/server"));
    }

    /** The TLS context of the stand-in's certificate, for other stand-in servers. */
    public static SSLContext tls() {
        return start().tls;
    }

    /** The loopback address the HTTP(S) hosts resolve to. */
    public static String address() {
        return start().address;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in: HTTPS " + instance.address + ":" + HTTPS_PORT + ", HTTP :" + HTTP_PORT
                + ", websocket " + next(instance.address) + ":" + HTTPS_PORT + "; hosts file "
                + System.getProperty("jdk.net.hosts.file", "(none: run with -Djdk.net.hosts.file=stubs/hosts)"));
        if (!"127.0.0.1".equals(instance.address)) {
            System.out.println("stand-in: 127.0.0.1:443 was taken; point the app's hosts file at the addresses above");
        }
        Thread.currentThread().join();
    }

    private static SSLContext context() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir(), "stand-in.p12"))) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Binds the three servers on the first free pair of loopback addresses (127.0.0.1/2, then
     * 127.0.0.3/4, ...), so several test JVMs on one machine each get their own.
     */
    private void bind() throws Exception {
        for (int n = 1; n < 250; n += 2) {
            String a = "127.0.0." + n;
            try {
                https = HttpsServer.create(new InetSocketAddress(a, HTTPS_PORT), 0);
                http = HttpServer.create(new InetSocketAddress(a, HTTP_PORT), 0);
                socket = new Cloud.Socket(new InetSocketAddress(next(a), HTTPS_PORT), tls);
                socket.open();
            } catch (BindException e) {
                if (https != null) https.stop(0);
                if (http != null) http.stop(0);
                https = null;
                http = null;
                continue;
            }
            address = a;
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.setExecutor(Executors.newCachedThreadPool());
            http.setExecutor(Executors.newCachedThreadPool());
            https.start();
            http.start();
            return;
        }
        throw new BindException("no free loopback address for the stand-in");
    }

    private static String next(String a) {
        int dot = a.lastIndexOf('.');
        return a.substring(0, dot + 1) + (Integer.parseInt(a.substring(dot + 1)) + 1);
    }

    /**
     * When the JVM's hosts file is a copy (not stubs/hosts itself), rewrites it from stubs/hosts
     * with the addresses that were bound.
     */
    private void writeHosts() throws IOException {
        String target = System.getProperty("jdk.net.hosts.file");
        Path template = new File(dir().getParentFile(), "hosts").toPath();
        if (target == null || new File(target).getCanonicalFile().equals(template.toFile().getCanonicalFile())) {
            return;
        }
        String hosts = Files.readString(template, StandardCharsets.UTF_8)
                .replace("127.0.0.2 ", next(address) + " ").replace("127.0.0.1 ", address + " ");
        Files.writeString(Path.of(target), hosts, StandardCharsets.UTF_8);
    }
}
