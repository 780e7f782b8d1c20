/*
 * Unit tests of three rules, each run against the real class with plain stubs:
 * RealEPAuthorizationService counting auth rejections, the WSConnection reconnect helpers and
 * Utility.getEnvironment.
 */
package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranotia.android.data.model.MutualChallengeResponse;
import com.dranotia.android.data.model.WebsocketResponse;
import com.dranotia.android.data.source.remote.websocket.MistWebsocket;
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocketListener;
import com.dranotia.android.domain.model.ClientSession;
import com.dranotia.android.domain.model.websocket.DisconnectionReason;
import com.dranotia.android.domain.model.websocket.WSConnection;
import com.dranotia.android.domain.model.websocket.WSConnectionKt;
import com.dranotia.android.domain.usecase.service.SessionService;
import com.dranotia.android.domain.usecase.websocket.EPDataFlow;
import com.dranotia.android.domain.usecase.websocket.RealEPAuthorizationService;
import com.dranotia.android.utils.Utility;
import com.dranotia.android.utils.constant.Environment;

import java.security.cert.Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: the auth-failure window, reconnect back-off, token letter to environment. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @Test
    public void fourAuthRejectionsWithinTenSecondsMarkTheSessionFailedButSpreadOnesDoNot() throws Exception {
        // An array so the anonymous session can record the last value passed to
        // setAuthorizationFailed.
        boolean[] failed = {false};
        SessionService session = new SessionService() {
            @Override public String getClientUUID() { return "u"; }
            @Override public void setClient(Client client) { }
            @Override public ClientSession getSession() { return null; }
            @Override public void setAuthorizationFailed(boolean status) { failed[0] = status; }
        };
        // A socket that sends nothing and reports every send as done, so only the service's own
        // counting is exercised.
        MistWebsocket socket = new MistWebsocket() {
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean send(byte[] text) { return true; }
            @Override public Certificate getClientCertificate() { return null; }
        };
        // The same flow goes to both the listener and the service; its auth-failure value is
        // checked at the end.
        EPDataFlow flow = new EPDataFlow();
        RealEPAuthorizationService auth = new RealEPAuthorizationService(socket, new MutualChallengeResponse(),
                new OkhttpWebsocketListener(flow), session, flow);
        WebsocketResponse rejected = new WebsocketResponse("ep-auth", 1, 2, 0, "{\"version\":2,\"authed\":false}");
        // Three rejections, then a real wait of just over ten seconds so they fall out of the
        // window; the test takes that long to run.
        for (int i = 0; i < 3; i++) auth.onMessage$mistexperience(rejected);
        Thread.sleep(10_100);
        auth.onMessage$mistexperience(rejected);
        assertFalse("a rejection 10 s after three others is no burst", failed[0]);
        // Trace: the rejection above plus these two make three inside ten seconds, which is still
        // no failure; the next one makes four and flips the flag.
        for (int i = 0; i < 2; i++) auth.onMessage$mistexperience(rejected);
        assertFalse(failed[0]);
        auth.onMessage$mistexperience(rejected);
        assertTrue(failed[0]);
        assertTrue(flow.getAuthFailureFlow().getValue());
    }

    @Test
    public void reconnectWaitsOutTheServersBackOffAndNeverFollowsAnAuthFailure() {
        long now = System.currentTimeMillis();
        // Stamped now with a 60 000 ms back-off: no reconnect yet, and nearly all of the back-off
        // remains.
        WSConnection overloaded = new WSConnection(false, 60_000, DisconnectionReason.SERVER_OVERLOADED, now);
        assertFalse(WSConnectionKt.shouldReconnect(overloaded));
        assertTrue(WSConnectionKt.remainingBackOffTime(overloaded) > 59_000);
        // With the time 61 s back, past the 60 000 ms back-off, reconnecting is allowed.
        assertTrue(WSConnectionKt.shouldReconnect(new WSConnection(false, 60_000, DisconnectionReason.SERVER_OVERLOADED, now - 61_000)));
        // An auth failure blocks reconnecting even when no back-off is left.
        assertFalse(WSConnectionKt.shouldReconnect(new WSConnection(false, 0, DisconnectionReason.AUTH_FAILURE, now - 1000)));
        // With the first flag true there is no reconnect either, even with no reason and no
        // back-off.
        assertFalse(WSConnectionKt.shouldReconnect(new WSConnection(true, 0, null, now - 1000)));
    }

    @Test
    public void theTokensFirstLetterChoosesTheEnvironment() {
        // The first letter decides, and its case matters: G is production and g is staging. An
        // unknown letter or an empty token gives null, not an exception.
        assertEquals(Environment.PRODUCTION_AWS, Utility.INSTANCE.getEnvironment("PDEMO"));
        assertEquals(Environment.PRODUCTION_GCP, Utility.INSTANCE.getEnvironment("Gx"));
        assertEquals(Environment.STAGING_GCP, Utility.INSTANCE.getEnvironment("gx"));
        assertNull(Utility.INSTANCE.getEnvironment("Zx"));
        assertNull(Utility.INSTANCE.getEnvironment(""));
    }
}
