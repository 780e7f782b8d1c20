package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

/** The stand-in cloud's enrollment over HTTPS, reached by host name and trusted through its CA. */
public class EnrollmentTest {
    private static String post(String token, int status) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.cloud.example/api/v1/mobile/verify/" + token).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"device_id\":\"d-1\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(status, c.getResponseCode());
        try (InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void enrollsAKnownTokenAndRefusesAnUnknownOne() throws Exception {
        StandIn.start();
        String body = post("PDEMO-INVITE-90F09B7F", 200);
        assertTrue(body, body.contains("\"org_id\":\"90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d\"") && body.contains("\"secret\":\"fd9dac05"));
        assertTrue(post("PNO-SUCH-TOKEN", 404).contains("details"));
    }
}
