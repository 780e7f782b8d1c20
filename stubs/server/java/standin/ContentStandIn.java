/*
 * Stand-in server, not the real service: the content hosts (s3.amazonaws.com,
 * storage.googleapis.com) the app downloads an org's files from. GET
 * /app-platform-contents/orgs/<orgId>/<file> answers the file stubs/server/content/orgs/<orgId>/<file>
 * (content.json, scheme.json, persona.json, icons/named/named.png, icons/discovered/discovered.png,
 * menu images), 404 for any other path. Runs on StandIn's HTTPS server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public final class ContentStandIn {
    private static final String PATH = "/app-platform-contents/";
    private static boolean started;

    private ContentStandIn() {
    }

    /** Starts StandIn (once per JVM) and adds the content hosts to it. */
    public static synchronized void start() {
        if (!started) {
            StandIn.https().createContext(PATH, ContentStandIn::serve);
            started = true;
        }
    }

    private static void serve(HttpExchange x) throws IOException {
        File root = new File(StandIn.dir(), "content").getCanonicalFile();
        File file = new File(root, x.getRequestURI().getPath().substring(PATH.length())).getCanonicalFile();
        // Only GET is answered here and no Content-Type is sent, while S3 and Cloud Storage also
        // answer HEAD and return each object's stored content type.
        boolean found = "GET".equals(x.getRequestMethod()) && file.isFile() && file.toPath().startsWith(root.toPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        x.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
