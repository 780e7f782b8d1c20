/*
 * Starts StandIn, builds a MistNVWebSocketManager whose listener turns each callback it cares
 * about into a prefixed string on one queue, and each test then reads that queue in order through
 * next. Connection, location, notification, REST and disconnect events all share the queue, so a
 * test waits for the one event it needs and drops whatever came before it. The time, message and
 * connection-status callbacks add nothing and cannot be waited for.
 */
package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/**
 * The stand-in cloud's websocket through the Java engine's own client: TLS with the bundled CA,
 * the OCRA mutual challenge both ways, a position computed from the beacon readings sent, REST
 * answers handed on under their own query type, and a client of an org the cloud doesn't know
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInSocketTest {
    /**
     * The blocking poll in next lets the test thread wait for events that the listener and the
     * REST listener add.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Returns the text after the prefix of the first event that has it; events with other prefixes
     * are consumed and lost, so a later next cannot see them. Example: queued "connected:" then
     * "location:{..}", next("location:") drops the first and returns "{..}". Each poll waits up to
     * 20 s, so it fails only after 20 s with no event at all, listing the skipped events in the
     * message.
     */
    private String next(String prefix) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        for (String e; (e = events.poll(20, TimeUnit.SECONDS)) != null; seen.append(' ').append(e)) {
            if (e.startsWith(prefix)) return e.substring(prefix.length());
        }
        throw new AssertionError("no " + prefix + "; seen:" + seen);
    }

    private MistNVWebSocketManager connect(String orgId) {
        // Port 443 of this host is the one the other tests reach the socket on.
        return connect(orgId, "wss://ws-prod.example:443/ws");
    }

    private MistNVWebSocketManager connect(String orgId, String host) {
        StandIn.start();
        MistNVWebSocketManager m = new MistNVWebSocketManager(RuntimeEnvironment.getApplication(), new MistNVWebSocketListener() {
            public void onNotificationMessage(MistNVWebSocketClient c, String json) { events.add("notification:" + json); }
            public void onConnected(MistNVWebSocketClient c) { events.add("connected:"); }
            public void onReceivedTime(MistNVWebSocketClient c, String time) { }
            public void onLocationResponse(MistNVWebSocketClient c, String json, int handle) { events.add("location:" + json); }
            public void onMessage(MistNVWebSocketClient c, String text) { }
            public void onConnectionStatus(MistNVWebSocketClient c, String status) { }
            public void onError(Exception ex) { events.add("error:" + ex); }
            public void onDisconnected(MistNVWebSocketClient c, int code, String reason) { events.add("disconnected:" + reason); }
        }, orgId, "fd9dac056b0eab38377611282b93211cc5c33cbfad8725f1c44b2614f95b9c19", host, null);
        // REST answers are queued as "rest:<type> <message>", the form the eleven-query test
        // splits at the first space.
        m.setRestApiQueryListener((c, message, type) -> events.add("rest:" + type + " " + message));
        m.connectToMist();
        return m;
    }

    @Test
    public void authenticatesAndLocatesFromBeaconReadings() throws Exception {
        MistNVWebSocketManager m = connect("90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d");
        // The beacon request is sent only after the connected event has been read.
        next("connected:");
        // Two readings of one UUID: major 1 minor 2 at -50 and major 5 minor 1 at -90; the checks
        // below want the position on the named map with both coordinates under 7.
        JSONObject req = new JSONObject().put("Topic", "mobile-client-production").put("Beacon", new JSONArray()
                .put(new JSONObject().put("UUID", "90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d").put("Major", "1").put("Minor", "2").put("RSSIs", new JSONArray().put(-50)))
                .put(new JSONObject().put("UUID", "90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d").put("Major", "5").put("Minor", "1").put("RSSIs", new JSONArray().put(-90))));
        m.send(req, 1, 1, "");
        JSONObject location = new JSONObject(next("location:"));
        assertEquals("9f2e598b-8ef2-4653-9a8f-15ee9360c7c9", location.getString("MapName"));
        assertTrue(location.toString(), location.getDouble("XFloat") < 7 && location.getDouble("YFloat") < 7);
        // The notification must come after the location, since next("location:") above would have
        // dropped an earlier one.
        assertTrue(next("notification:").contains("\"Trigger\":\"in\""));
    }

    @Test
    public void eachOfElevenRestQueryTypesGetsItsOwnAnswer() throws Exception {
        MistNVWebSocketManager m = connect("90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d");
        next("connected:");
        // Eleven requests, path "/query0" with type "query0" up to "/query10" with "query10".
        for (int i = 0; i <= 10; i++) m.sendRest("/query" + i, "query" + i);
        // Answers are taken in arrival order; each must contain its own path followed by a quote,
        // so type query1 is not matched by text holding only "/query10\"".
        for (int i = 0; i <= 10; i++) {
            String[] answer = next("rest:").split(" ", 2);
            assertTrue(answer[0] + " answered " + answer[1], answer[1].contains("/" + answer[0] + "\""));
        }
    }

    @Test
    public void connectsAfterAFailedAttemptOnTheSameThread() throws Exception {
        // Nothing listens on port 444, so this attempt fails; the next one on this thread goes on.
        connect("90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d", "wss://ws-prod.example:444/ws");
        // Only this second connection's connected event is awaited; any error or disconnect queued
        // by the failed one is skipped by next.
        connect("90f09b7f-971a-47f5-a86d-c3ce5c0a9e8d");
        next("connected:");
    }

    @Test
    public void refusesAClientOfAnUnknownOrg() throws Exception {
        connect("00000000-0000-4000-8000-000000000000");
        // The reason must equal this exact text, as handed to onDisconnected.
        assertEquals("Auth Failed on Server Side", next("disconnected:"));
    }
}
