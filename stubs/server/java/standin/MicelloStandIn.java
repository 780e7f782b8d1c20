// Stand-in (test side) for the indoor map page host that mstwayfindingkit.maps.MicelloMap loads
// (https://indoor-maps.example/micellobeta.html): serves stubs/server/micello/micellobeta.html.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MicelloStandIn {
    static void install(HttpServer server) {
        server.createContext("/micellobeta.html", ex -> {
            byte[] page = Files.readAllBytes(Paths.get(StandIn.dir().getPath(), "micello", "micellobeta.html"));
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
        });
    }
}
