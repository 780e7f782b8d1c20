/*
 * Opens a TLS WebSocket to a location server, compares the server certificate with a stored
 * environment certificate, and runs a challenge-response handshake before passing traffic to a
 * listener. connect creates the socket and opens it. The library then calls onConnected, which
 * checks the SSL session and sends the hello. handleMessageBlob checks the server's answer with
 * OCRA, sends the client's reply, and reports connected or disconnected from the server's verdict.
 * Location, telemetry, REST and time requests are all packed by specialAssemble into one binary
 * layout, and REST answers are matched back to their query type through a handle-to-type map.
 * setSocketFactory and setTrustManager must be called before connect, and setRestApiQueryListener
 * before any REST answer arrives.
 */
package com.dranotia.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.dranotia.android.logging.MistLog;
import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketCloseCode;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener of its own socket, so every library event lands here. Most
 * frame-level callbacks are empty or only log; the work happens in onConnected, onPongFrame,
 * onDisconnected, onError and the message callbacks.
 */
public class MistNVWebSocketClient extends WebSocketAdapter {
    /**
     * Query type names. sendRestQuery and sendFullRestQuery give each distinct name its own
     * handle, and the name comes back with the REST answer.
     */
    protected static final String REST_ASSET_RFDIAGS_START = "rfdiags_asset_start";
    protected static final String REST_ASSET_RFDIAGS_STOP = "rfdiags_asset_stop";
    protected static final String REST_BEACONS = "beacons";
    protected static final String REST_MAPS = "maps";
    protected static final String REST_RFDIAGS_START = "rfdiags_start";
    protected static final String REST_RFDIAGS_STOP = "rfdiags_stop";
    protected static final String REST_SELF = "self";
    protected static final String REST_SITES = "sites";
    protected static final String REST_SITES_SEARCH = "sites_search";
    protected static final String REST_UPDATE_SELF = "update_self";
    protected static final String REST_VBEACONS = "vbeacons";
    protected static final String REST_WIFI_RFDIAGS_START = "rfdiags_wifi_start";
    protected static final String REST_WIFI_RFDIAGS_STOP = "rfdiags_wifi_stop";
    protected static final String REST_ZONES = "zones";

    // Version Handshake
    private int helloVersion = 2;
    // Cipher Suite
    private int helloSuite = 1;
    // Model
    private String model = "sdk";
    // Firmware
    private String firmware = "1.0";
   // Device id
    private String id = "";
    // Cipher Suite as identified by javax
    private int cipherSuite = 0;
    // The Client Challenge String
    private String clientChallenge;
    // The Client Response String
    private String clientResponse;
    // The Server Challenge String
    private String serverChallenge;
    // The Server Response String
    private String serverResponse;

    // Authentication Status
    private boolean authStatus;
    // The next counter
    private long nextCounter;
    // The next Date Time
    private long nextDateTime;

    // Location request Handle
    protected int handleCounter = 0;
    // app modified Handle
    private int appModifiedHandleCounter = 0;
    // telemetry Handle
    private int telemetryHandleCounter = 0;

    private Context context;
    /**
     * Milliseconds since the epoch, set at construction and again by each hello. It is sent as the
     * hello's counter and fed into both OCRA computations, so it must not change between sending
     * the hello and checking the server's answer.
     */
    private long counter;
    private String host;
    private String venueId;
    private String venuePassword;
    private WifiManager wifiManagerForWifiServiceInformation;

    private WebSocketFactory socketFactory;
    private WebSocket websocket;
    // The web socket server url
    private URI serverUri;
    private MistNVWebSocketListener mistNVWebSocketListener;
    private MistTrustManager trustManager;
    /**
     * Peer certificate read from the trust manager in onConnected. Its encoded bytes go into both
     * handshake strings in hex, so it must be set before a hello answer is processed.
     */
    private Certificate serverCertificate;

    // The listener to handle the rest request.
    private MistNVRestAPIManagerListener mistNVRestApiQueryListener;

    /**
     * Set only by evaluateTrust and never cleared here, so once an evaluation passes, later
     * onConnected calls skip it.
     */
    private boolean trust;
    /**
     * Maps each REST handle to its query type. The two REST send methods add one entry per
     * distinct type, and handleMessageBlob reads it to label answers; entries are never removed.
     */
    private HashMap<Integer, String> RESTHandlerToTypeMapping;
    /**
     * Next free REST handle, starting at 0 and rising by one per new query type. Unlike the
     * request counters it never wraps.
     */
    private int RESTHandleCounter;
    private WebSocketFrame fragmentData;
    /**
     * Package-visible state read by onPongFrame. Within this class it is set only to
     * CONNECTION_CLOSED, EP_TERM_PING and CONNECTION_ERROR, never to WEBSOCKET_PING.
     */
    NVMessageType messageType;
    private MistCommonManager mistCommonManager;

    public static final String TAG = MistNVWebSocketClient.class.getSimpleName();

    /**
     * 15 * 60 = 900, passed to the socket factory as the connection timeout.
     */
    static final int TIME_OUT = 15 * 60;
    /**
     * Static, so turning packet logging on for one client turns it on for every instance; volatile
     * makes a change seen across threads.
     */
    private static volatile boolean enabledPacketLogging = false;
    /**
     * Reset whenever a hello or auth reply is built and after a successful pong. handleMessageBlob
     * reads it for every auth frame, so an auth frame arriving before the first hello would fail
     * there.
     */
    private Date startingDate;


    /**
     * The constructor of the web socket client
     *
     * @param serverUri                  the web socket server url
     * @param mistNVWebSocketListener the listener to handle the Websocket services
     * @param context                    the current context
     * @param venueId                    the venue id
     * @param venuePassword              the venue password
     * @param mistCommonManager          mist common manager for application
     */

    public MistNVWebSocketClient(URI serverUri,  MistNVWebSocketListener mistNVWebSocketListener,
                                 Context context, String venueId, String venuePassword, MistCommonManager mistCommonManager) {


        // Stores the connection data and derives the device id; no socket exists until connect is
        // called.
        this.serverUri = serverUri;
        this.mistNVWebSocketListener = mistNVWebSocketListener;
        // Seeds the counter with the current time; sendHelloAuth refreshes it before it is used.
        this.counter = new Date().getTime();
        this.host = serverUri.getHost();
        this.context = context;
        this.venueId = venueId;
        this.venuePassword = venuePassword;
        // The context must provide the Wi-Fi service; it is also passed to the UUID generator
        // below.
        this.wifiManagerForWifiServiceInformation = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        trust = false;
        RESTHandlerToTypeMapping = new HashMap<>();
        fragmentData = null;
        this.mistCommonManager = mistCommonManager;
        wifiManagerForWifiServiceInformation.getConnectionInfo();
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, isAndroidEmulator() ? "Emulator" : "Real Device");
        }

        // The id combines the venue id with the mist UUID without dashes
        id = venueId.concat(".").concat(MistIDGenerator.getMistUUID(context).replace("-", ""));
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "venueId:" + this.venueId);
            MistLog.d(MSTCentralManager.tag, "host:" + host);
            MistLog.d(MSTCentralManager.tag, "id:" + id);
        }
    }

    /**
     * Creates the socket on the first call only, then opens it, blocking until the opening
     * handshake ends or throwing WebSocketException. setSocketFactory must be called first,
     * because createWebSocket uses socketFactory directly.
     */
    public void connect() throws WebSocketException {

        createWebSocket();
        this.websocket.connect();
    }

    private Socket getSocket() {
       return this.websocket.getSocket();
    }


    /**
     * False before the first connect; otherwise the library's own answer.
     */
    public boolean isOpen() {
        if (this.websocket == null) {
            return false;
        } else {
            return this.websocket.isOpen();
        }
    }

    /**
     * Sends a close frame with the library's default code, while disconnect passes NORMAL
     * explicitly. Both do nothing if no socket was ever created.
     */
    public void close() {
        if (this.websocket != null) {
            this.websocket.sendClose();
        }
    }


    public void setTrustManager(MistTrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public void setRestApiQueryListener(MistNVRestAPIManagerListener mistNVRestApiQueryListener) {
        this.mistNVRestApiQueryListener = mistNVRestApiQueryListener;
    }

    /**
     * Writes the shared static flag that the sendRequestData methods check.
     */
    protected void setEnabledPacketLogging(boolean enabledPacketLogging) {
        MistNVWebSocketClient.enabledPacketLogging = enabledPacketLogging;
    }

    protected boolean getEnabledPacketLogging() {
        return enabledPacketLogging;
    }
    // sets the factory used to create the web socket
    public void setSocketFactory(WebSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    /**
     * Builds the socket once, adds one subprotocol name, and adds this object as its listener.
     * Later calls, including a second connect, reuse the same object.
     */
    private void createWebSocket() {
        if (this.websocket == null) {
            try {
                String ss = serverUri.toString();
                this.websocket = socketFactory.createSocket(ss, TIME_OUT);

                this.websocket.addProtocol("mist-ep-v0");
                this.websocket.addListener(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs after the opening handshake. Each check below reports onError and returns. The hello
     * goes out only if all of these hold: the socket is SSL, a trust manager is set, the cipher
     * suite maps to a number, trust evaluation passes, and the server DN test passes.
     */
    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        String methodName = "WebSocket Adapter - onConnected()";
        Log.d(TAG, methodName);


        if (! (getSocket() instanceof SSLSocket)) {
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Socket is not SSL. "));
            return;
        }

        if (trustManager == null) {
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Trust Manager is not defined. "));
            return;

        }

        SSLSocket sslSocket = (SSLSocket)getSocket();

        // The negotiated suite name is turned into the number that getSVersion2 embeds; if
        // getCipher throws, the attempt is reported as failed.
        String cipherSuite = ((SSLSocket) getSocket()).getSession().getCipherSuite();
        try {
            this.cipherSuite = MistSSLCipherSuite.getCipher(cipherSuite);
        } catch (Exception e) {
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Invalid certificate. " + e));
        return;

        }

        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "cipher = " + cipherSuite);
            MistLog.d(MSTCentralManager.tag, "cipher int = " + cipherSuite);
        }

        // evaluateTrust and both handshake strings use this certificate, so it is read before
        // either runs.
        serverCertificate = trustManager.getServerCertificate();

        // Evaluated only while trust is false. A thrown exception, such as for a host with no
        // keystore alias, is reported as an error.
        if (!trust) {
            try {
                evaluateTrust();
            } catch (Exception e) {
                mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Cannot evaluate trust. " + e));
                return;
            }
        }

        // Catches the case where evaluateTrust finished without throwing but found a piece of the
        // issuer DN missing.
        if (!trust) {
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Trust is invalid. "));
            return;
        }

        // Lowercased so the fixed lowercase phrase below matches whatever case the DN uses.
        String serverInfoToken = trustManager.getServerDNInformation().toLowerCase();

        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "trust evaluation = " + trust);
            MistLog.d(MSTCentralManager.tag, "Server DN Info = " + serverInfoToken);
            MistLog.d(MSTCentralManager.tag, "Host name = " + host);
        }


        // Both the fixed phrase and MSTEnv.isValidHost for the connected host must hold before the
        // connection is reported open and the hello is sent.
        if (serverInfoToken.contains("vendor systems") && MSTEnv.isValidHost(serverInfoToken, host)) {
            Log.d(TAG, "Proxy: OnOpen - socket address: " + sslSocket.getRemoteSocketAddress().toString());
            if (MSTCentralManager.DEBUG) {
				MistLog.d(MSTCentralManager.tag, "Trusted Server");
			}
            this.mistNVWebSocketListener.onConnectionStatus(this, "Connection Opened");
            sendHelloAuth();
        } else {
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Invalid server ND info. " + serverInfoToken));
        }

    }






    @Override
    public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    /**
     * Binary messages go through the same decoding as text messages given as bytes.
     */
    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
        ByteBuffer wb = ByteBuffer.wrap(binary);
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "WebsocketMessage: Blob1: " + wb);
        }
        handleMessageBlob(wb);

    }

    @Override
    public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
        String methodName = "WebSocket Adapter - onConnectError()";
        Log.d(TAG, methodName + " getLocalizedMessage: " + exception.getLocalizedMessage());
    }

    @Override
    public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    /**
     * The code and reason come from the client's close frame. When the client sent none, the code
     * is WebSocketCloseCode.ABNORMAL (1006) and the reason is null.
     */
    @Override
    public void onDisconnected(WebSocket websocket,
                               WebSocketFrame serverCloseFrame,
                               WebSocketFrame clientCloseFrame,
                               boolean closedByServer) throws Exception {
        String methodName = "WebSocket Adapter - onDisconnected()";

        Log.d(TAG, methodName);

        int closeCode = clientCloseFrame != null ? clientCloseFrame.getCloseCode() : WebSocketCloseCode.ABNORMAL;
        String closeReason = clientCloseFrame != null ? clientCloseFrame.getCloseReason() : null;
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "Disconnected code: " + closeCode + " reason: " + closeReason + " remote: " + (closedByServer ? "yes" : "no"));
        }

        this.mistNVWebSocketListener.onDisconnected(this, closeCode, closeReason);
        // Set after the listener is told, so a listener that reads messageType during the callback
        // still sees the previous value.
        messageType = NVMessageType.CONNECTION_CLOSED;
    }

    /**
     * Passes the library's exception on to the listener unchanged.
     */
    @Override
    public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
        String methodName = "WebSocket Adapter - on Error()";
        Log.d(TAG, methodName + ": " + cause.getMessage());
        this.mistNVWebSocketListener.onError(cause); //send exception to websocket listener
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "onError: " + cause.getMessage());
        }
    }

    @Override
    public void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    @Override
    public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
        String methodName = "WebSocket Adapter - onFrameError()";
        Log.d(TAG, methodName + " toString: " + frame.toString());
    }

    @Override
    public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    @Override
    public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception {
        String methodName = "WebSocket Adapter - onFrameUnsent()";
        Log.d(TAG, methodName + " toString: " + frame.toString());
    }

    @Override
    public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception {
        String methodName = "WebSocket Adapter - onMessageDecompressionError()";
        Log.d(TAG, methodName + " cause: " + cause.getLocalizedMessage());
    }

    @Override
    public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
        String methodName = "WebSocket Adapter - onFrameError()";
        Log.d(TAG, methodName + " count: " + frames.size());
    }

    @Override
    public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    /**
     * Acts only while messageType is WEBSOCKET_PING. A pong (opcode 10) with a non-empty payload
     * reports success, switches to EP_TERM_PING and starts a new hello. An empty payload or
     * another opcode switches to CONNECTION_ERROR and reports disconnect code 999. In any other
     * state a pong is only logged.
     */
    @Override
    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        String methodName = "WebSocket Adapter - onPongFrame()";
        Log.d(TAG, methodName);


        if (messageType == NVMessageType.WEBSOCKET_PING
                ) {

                if (frame.getOpcode() == 10 && frame.getPayload().length > 0) {
                    mistNVWebSocketListener.onConnectionStatus(this, "Ping Websocket Successful");
                    try {
                        // The payload is shown as UTF-8 text. Java always supports UTF-8, but the
                        // checked exception must still be caught.
                        mistNVWebSocketListener.onConnectionStatus(this, "Pong Response: " + new String(frame.getPayload(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    messageType = NVMessageType.EP_TERM_PING;
                    startingDate = new Date();
                    sendHelloAuth();
                } else {
                    mistNVWebSocketListener.onConnectionStatus(this, "Ping Websocket Unsuccessful");
                    messageType = NVMessageType.CONNECTION_ERROR;
                    this.mistNVWebSocketListener.onDisconnected(this, 999, "Ping Websocket Unsuccessful");
                }
        }
    }

    @Override
    public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
        String methodName = "WebSocket Adapter - onSendError()";
        Log.d(TAG, methodName + " cause: " + cause.getLocalizedMessage());
    }

    @Override
    public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    @Override
    public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) throws Exception {
    }

    @Override
    public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
    }

    @Override
    public void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    /**
     * Byte-form text messages are decoded like binary ones, header included.
     */
    @Override
    public void onTextMessage(WebSocket websocket, byte[] data) throws Exception {
        String methodName = "WebSocket Adapter - onTextMessage(byte)";
        Log.d(TAG, methodName);

        ByteBuffer wb = ByteBuffer.wrap(data);
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "WebsocketMessage: Blob1: " + wb);
        }
        handleMessageBlob(wb);
    }

    /**
     * String-form text goes to the listener as is, without header parsing.
     */
    @Override
    public void onTextMessage(WebSocket websocket, String text) throws Exception {
        String methodName = "WebSocket Adapter - onTextMessage(string): ";
        Log.d(TAG, methodName );
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "WebsocketMessage: " + "onTextMessage: " );
        }
        this.mistNVWebSocketListener.onMessage(this, text);
    }

    @Override
    public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {
        String methodName = "WebSocket Adapter - onTextMessageError()";
        Log.d(TAG, methodName + " cause: " + cause.getLocalizedMessage());
    }

    @Override
    public void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
    }

    @Override
    public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
    }

    @Override
    public void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
    }

    @Override
    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
        String methodName = "WebSocket Adapter - onUnexpectedError()";
        Log.d(TAG, methodName + " cause: " + cause.getLocalizedMessage());
    }

    @Override
    public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
        String methodName = "WebSocket Adapter - handleCallbackError()";
        Log.d(TAG, methodName + " cause: " + cause.getLocalizedMessage());
    }

    /**
     * Sends one location request under the next request handle. From 127 the increment gives 128,
     * which resets to 1, so handles run 1, 2, ..., 127, 1, and the first call after construction
     * uses 1. The handle is recorded with mistCommonManager as unanswered, with the current time,
     * before the frame is sent.
     */
    protected void sendRequestData(String data, long seqId, long track, String originalDateTime) {
        this.handleCounter++;
        // handleB counter is a char between 1 - 127 so it must be between 0x01 and 0x7F
        // To work around this we are just resetting the handle as soon as we reach 127
        if (this.handleCounter > 0x7F || this.handleCounter < 0x01) {
            this.handleCounter = 0x1;
        }
        int handle = this.handleCounter;
        WebSocketFrame frame = specialAssemble("ep-req", (char)1, (char)2, handle, data);
        mistNVWebSocketListener.onConnectionStatus(this, "Sending Location Request#" + handle);
        if(mistCommonManager != null) {
            mistCommonManager.setUnansweredRequest(handle, System.currentTimeMillis(), seqId, track, false, originalDateTime);
        }
        websocket.sendFrame(frame);

        // With packet logging on, appends a tab-separated line (now, the caller's original time,
        // seqId) to a fixed file, with a fixed header title.
        if(getEnabledPacketLogging()) {

            String message = Utils.getDateString() + "\t" + originalDateTime + "\t\t" + seqId;

            String fielName = "packet_timestamp.txt";
            String title = "WebSocket Client Timestamp" + "\t" + " Message|MessageObject Timestamp" + "\t"  + " Seq Number" ;
            Utils.saveLogInFile(fielName, message, title);
        }
    }


    /**
     * Byte-array form of the same request; the body is copied after the header unchanged instead
     * of being UTF-8 encoded.
     */
    protected void sendRequestData(byte[] data, long seqId, long track, String originalDateTime) {
        this.handleCounter++;
        // handleB counter is a char between 1 - 127 so it must be between 0x01 and 0x7F
        // To work around this we are just resetting the handle as soon as we reach 127
        if (this.handleCounter > 0x7F || this.handleCounter < 0x01) {
            this.handleCounter = 0x1;
        }
        int handle = this.handleCounter;
        WebSocketFrame frame = specialAssemble("ep-req", (char)1, (char)2, handle, data);
        mistNVWebSocketListener.onConnectionStatus(this, "Sending Location Request#" + handle);
        if(mistCommonManager != null) {
            mistCommonManager.setUnansweredRequest(handle, System.currentTimeMillis(), seqId, track, false, originalDateTime);
        }
        websocket.sendFrame(frame);

        if(getEnabledPacketLogging()) {

            String message = Utils.getDateString() + "\t" + originalDateTime + "\t\t" + seqId;

            String fielName = "packet_timestamp.txt";
            String title = "WebSocket Client Timestamp" + "\t" + " Message|MessageObject Timestamp" + "\t"  + " Seq Number" ;
            Utils.saveLogInFile(fielName, message, title);

        }
    }

    /**
     * Form that can mark a resend. A resend records the caller's time and the flag true, instead
     * of the current time; a new send records now.
     */
    protected void sendRequestData(byte[] data, long seqId, long track, boolean resendFlag, long time, String originalDateTime) {
        this.handleCounter++;
        // handleB counter is a char between 1 - 127 so it must be between 0x01 and 0x7F
        // To work around this we are just resetting the handle as soon as we reach 127
        if (this.handleCounter > 0x7F || this.handleCounter < 0x01) {
            this.handleCounter = 0x1;
        }
        int handle = this.handleCounter;
        WebSocketFrame frame = specialAssemble("ep-req", (char)1, (char)2, handle, data);
        if(resendFlag) {
            mistNVWebSocketListener.onConnectionStatus(this, "Resending Location Request#" + handle);
        } else {
            mistNVWebSocketListener.onConnectionStatus(this, "Sending Location Request#" + handle);
        }

        if(mistCommonManager != null) {
            if(!resendFlag) {
                mistCommonManager.setUnansweredRequest(handle, System.currentTimeMillis(), seqId, track, false, originalDateTime);
            } else {
                mistCommonManager.setUnansweredRequest(handle, time, seqId, track, true, originalDateTime);
            }
        }

        websocket.sendFrame(frame);

        if(getEnabledPacketLogging()) {

            String message = Utils.getDateString() + "\t" + originalDateTime + "\t\t" + seqId;
            // txtFileName, message, title
            String fielName = "packet_timestamp.txt";
            String title = "WebSocket Client Timestamp" + "\t" + " Message|MessageObject Timestamp" + "\t"  + " Seq Number" ;
            Utils.saveLogInFile(fielName, message, title);
        }

    }

    /**
     * Has its own counter but the same protocol name as sendTelemetryData, so both can send frames
     * with equal handle numbers. Nothing is recorded as unanswered.
     */
    protected void sendAppModifiedData(String data) {
        this.appModifiedHandleCounter++;
        // handleB counter is a char between 1 - 127 so it must be between 0x01 and 0x7F
        // To work around this we are just resetting the handle as soon as we reach 127
        if (this.appModifiedHandleCounter > 0x7F || this.appModifiedHandleCounter < 0x01) {
            this.appModifiedHandleCounter = 0x1;
        }

        int handle = this.appModifiedHandleCounter;
        WebSocketFrame frame = specialAssemble("ep-telemetry", '\1', '\2', handle, data);
        mistNVWebSocketListener.onConnectionStatus(this, "Sending App Modified Information#" + handle);
        websocket.sendFrame(frame);

    }


    /**
     * Byte-array form; shares appModifiedHandleCounter with the string form, so the two interleave
     * in one 1 to 127 sequence.
     */
    protected void sendAppModifiedData(byte[] data) {
        this.appModifiedHandleCounter++;
        // handleB counter is a char between 1 - 127 so it must be between 0x01 and 0x7F
        // To work around this we are just resetting the handle as soon as we reach 127
        if (this.appModifiedHandleCounter > 0x7F || this.appModifiedHandleCounter < 0x01) {
            this.appModifiedHandleCounter = 0x1;
        }
        int handle = this.appModifiedHandleCounter;
        WebSocketFrame frame = specialAssemble("ep-telemetry", '\1', '\2', handle, data);
        mistNVWebSocketListener.onConnectionStatus(this, "Sending App Modified Information#" + handle);
        websocket.sendFrame(frame);

    }

    /**
     * Telemetry uses a third counter with the same 1 to 127 wrap as the request handles.
     */
    protected void sendTelemetryData(String data) {
        this.telemetryHandleCounter++;
        // handleB counter is a char between 1 - 127 so it must be between 0x01 and 0x7F
        // To work around this we are just resetting the handle as soon as we reach 127
        if (this.telemetryHandleCounter > 0x7F || this.telemetryHandleCounter < 0x01) {
            this.telemetryHandleCounter = 0x1;
        }
        int handle = this.telemetryHandleCounter;
        WebSocketFrame frame = specialAssemble("ep-telemetry", '\1', '\2', handle, data);
        mistNVWebSocketListener.onConnectionStatus(this, "Sending Telemetry Information#" + handle);
        websocket.sendFrame(frame);

    }

    /**
     * Reuses the handle already given to this query type, or assigns the next counter value.
     * Example: the first "sites" gets 0, then "maps" gets 1, and a later "sites" reuses 0, sent as
     * the character '0'.
     */
    protected void sendRestQuery(String data, String restQueryType) {

        if (restQueryType.equalsIgnoreCase("maps")) {
            if (MSTCentralManager.DEBUG) {
                MistLog.d(MSTCentralManager.tag, "ep-rest map counter = " + this.RESTHandleCounter);
                Iterator<Integer> iteraor = RESTHandlerToTypeMapping.keySet().iterator();
                while (iteraor.hasNext()) {
                    int hanlde = iteraor.next();
                    MistLog.d(MSTCentralManager.tag, "ep-rest map = " + hanlde + " " + RESTHandlerToTypeMapping.get(hanlde));
                }
            }
        }

        int handle;
        // A type is added only when it is absent, so each value appears once and the loop finds
        // exactly one key.
        if (RESTHandlerToTypeMapping.containsValue(restQueryType)) {
            handle = 0;
            for (Map.Entry<Integer, String> entry : RESTHandlerToTypeMapping.entrySet()) {
                if (entry.getValue().equals(restQueryType)) {
                    handle = entry.getKey();
                }
            }
        } else {
            RESTHandlerToTypeMapping.put(this.RESTHandleCounter, restQueryType);
            handle = this.RESTHandleCounter;
            this.RESTHandleCounter++;
        }

        // One character carries the handle: '0' + handle, so handles 0 to 9 go as their digit and
        // 10 and up as the characters after it, and no two handles share one.
        char c;
        c = (char) ('0' + handle);
        WebSocketFrame frame = specialAssemble("ep-rest", '\1', '\2', c, data);
        // The payload is decoded here for the debug log only, header bytes included.
        byte[] charset = frame.getPayload();
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "Sending rest = " + new String(charset, Charset.forName("UTF-8")));
        }
        mistNVWebSocketListener.onConnectionStatus(this, "Sending Rest Query");
        websocket.sendFrame(frame);
    }

    /**
     * Same handle rules as sendRestQuery, but the body is a JSON object turned into text.
     */
    protected void sendFullRestQuery(JSONObject data, String restQueryType) {

        int handle;
        if (RESTHandlerToTypeMapping.containsValue(restQueryType)) {
            handle = 0;
            for (Map.Entry<Integer, String> entry : RESTHandlerToTypeMapping.entrySet()) {
                if (entry.getValue().equals(restQueryType)) {
                    handle = entry.getKey();
                }
            }
        } else {
            RESTHandlerToTypeMapping.put(this.RESTHandleCounter, restQueryType);
            handle = this.RESTHandleCounter;
            this.RESTHandleCounter++;
        }

        char c = (char) ('0' + handle);

        String requestString = data.toString();
        // org.json writes '/' as '\/'; stripping every backslash turns those back, and it also
        // drops any other backslash in the text, such as those escaping quotes.
        requestString = requestString.replace("\\", "");
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "requestString: " + requestString);
        }

        WebSocketFrame frame = specialAssemble("ep-rest", '\1', '\2', c, requestString);
        byte[] charset = frame.getPayload();
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "Sending rest = " + new String(charset, Charset.forName("UTF-8")));
        }
        mistNVWebSocketListener.onConnectionStatus(this, "Sending Rest Query");
        websocket.sendFrame(frame);
    }

    /**
     * Always uses handle 1 and a fixed text body. A matching answer is handled by the isTime
     * branch of handleMessageBlob.
     */
    protected void sendGetTime() {
        int handle = 1;

        WebSocketFrame frame = specialAssemble("get-time", (char)1, (char)2, handle, "Get Current Time");
        byte[] rec = frame.getPayload();
        websocket.sendFrame(frame);
    }

    /**
     * Sends a close frame with code NORMAL (1000); it does nothing if no socket exists.
     */
    protected void disconnect() {
        if (this.websocket != null) {
            this.websocket.sendClose(WebSocketCloseCode.NORMAL);
        }
    }

    /**
     * Chooses the keystore certificate for the connected host from one of four aliases and throws
     * for any other host. It then sets trust only if every comma-separated piece of that
     * certificate's issuer DN appears in the server certificate's issuer DN.
     */
    private void evaluateTrust() throws Exception {
        X509Certificate certificate = (X509Certificate) serverCertificate;
        KeyStore keyStore = this.trustManager.getKeyStore();
        X509Certificate environmentCertificate;

        switch (host) {
            case "ep-dev.vendor-sys.example":
            case "ep-staging.vendor-sys.example":
            case "ep-gc1.vendor-corp.example":
            case "ws-dev.example":
            case "ws-staging.example":
            case "ws-region-gs.example":
                environmentCertificate = (X509Certificate) keyStore.getCertificate("staging");
                break;
            case "ep-gc1.vendor.example":
            case "ep-gc2.vendor.example":
            case "ep-ac2.vendor.example":
            case "ep.vendor-sys.example":
            case "ws-prod.example":
            case "ws-region-g.example":
            case "ws-region-c.example":
            case "ws-region-m.example":
                environmentCertificate = (X509Certificate) keyStore.getCertificate("production");
                break;
            case "ep-eu.vendor.example":
            case "ws-region-e.example":
                environmentCertificate = (X509Certificate) keyStore.getCertificate("eu");
                break;
            case "ep-lab.vendor-zone.example":
            case "ws-region-k.example":
                environmentCertificate = (X509Certificate) keyStore.getCertificate("kalam");
                break;
            default:
                throw new Exception("Environment certificate not supported");
        }

        String certificatePEM = certificate.getIssuerDN().getName();
        String envCertificatePEM = environmentCertificate.getIssuerDN().getName();

        // Example: an environment issuer "CN=A,O=B" gives the pieces "CN=A" and "O=B". A server
        // issuer "CN=A,O=B,C=X" contains both and passes, while "CN=A,O=Z" fails at "O=B".
        String[] tokens = envCertificatePEM.split(",");

        // Starts true and is cleared at the first missing piece; an environment DN with no comma
        // is one piece that must appear whole.
        trust = true;
        for (String token : tokens) {
            if (!certificatePEM.contains(token)) {
                trust = false;
                break;
            }
        }
    }

    /**
     * Handles one incoming frame by testing it in a fixed order: hello answer, other auth,
     * location, notification, REST, time, and anything else as plain JSON. Any exception,
     * including a parse failure or a null listener, is logged and the frame is dropped.
     */
    private void handleMessageBlob(ByteBuffer wb) {

        try {

            if (MSTCentralManager.DEBUG) {
                if (WebSocketCommon.isPong(wb)) {
                    MistLog.d(MSTCentralManager.tag, "Message Subject: " + "Pong");
                } else if (WebSocketCommon.isAuth(wb)) {
                    MistLog.d(MSTCentralManager.tag, "Message Subject: " + "Auth");
                } else if (WebSocketCommon.isLocationReq(wb)) {
                    MistLog.d(MSTCentralManager.tag, "Message Subject: " + "Location Req");
                } else if (WebSocketCommon.isRestCall(wb)) {
                    MistLog.d(MSTCentralManager.tag, "Message Subject: " + "Rest");
                } else {
                    MistLog.d(MSTCentralManager.tag, "Message Subject: " + "Not determined");
                }
                String receivedInformation = getInformation(wb);
                MistLog.d(MSTCentralManager.tag, "WebsocketMessage: Received: " + receivedInformation);
            }


            // The server's hello answer carries RS, QS and datetime_ns. If any of them is missing,
            // the JSON exception leaves serverDateTime at 0, so the check below reports code 977.
            if (WebSocketCommon.isAuth(wb) && WebSocketCommon.isHelloResponse(wb)) {

                JSONObject authRecv = WebSocketCommon.getMessageJSON(wb);
                long endTime = new Date().getTime();
                long requestTime = startingDate.getTime();
                long serverDateTime;

                try {
                    this.serverResponse = authRecv.getString("RS");
                    this.serverChallenge = authRecv.getString("QS");
                    serverDateTime = authRecv.getLong("datetime_ns");
                } catch (JSONException e) {
                    if (MSTCentralManager.ERROR) {
                        MistLog.e(MSTCentralManager.tag, "JSONException in handleMessage in RS/QS extraction " + e.getMessage());
                    }
                    serverDateTime = 0;
                }

                if (serverResponse != null && serverChallenge != null && serverDateTime > 0 &&
                       serverResponse.length() > 0 && serverChallenge.length() > 0) {
                    // A password of at least 64 characters (length / 2 >= 32) is used as is. A
                    // shorter one is replaced by its SHA-256 hex digest, which is also 64
                    // characters.
                    String password = venuePassword.length() / 2 >= 32 ?
                            venuePassword : getSHA256Hash(venuePassword);

                    // The expected answer is tied to the device id, model, firmware, certificate
                    // and cipher number, tagged SERVER. The client answer below differs only in
                    // the tag and the order of the two challenges.
                    String serverString = getSVersion2(helloVersion, id, model, firmware,
                            helloSuite, serverCertificate, cipherSuite, "SERVER");

                    String serverResult = "";
                    try {
                        serverResult = OCRA.generateOCRA("", password, counter,
                                clientChallenge, serverChallenge, "",
                                getSHA256Hash(serverString), serverDateTime);

                        // The computed value is cut to the length of the received RS. If OCRA
                        // throws, serverResult stays empty, and because RS is non-empty the
                        // comparison fails with code 999.
                        serverResult = serverResult.substring(0, this.serverResponse.length());
                    } catch (Exception e) {
                        if (MSTCentralManager.ERROR) {
                            MistLog.e(MSTCentralManager.tag, "Exception in handleMessage in RS calculation " + e.getMessage());
                        }
                    }


                    // The comparison ignores case. On a match, nextDateTime takes the current
                    // local time in milliseconds and the client answer is computed with the
                    // challenges swapped.
                    if (serverResponse.equalsIgnoreCase(serverResult)) {
                        this.nextDateTime = new Date().getTime();
                        String clientString = getSVersion2(helloVersion, id, model, firmware,
                                helloSuite, serverCertificate, cipherSuite, "CLIENT");
                        try {
                            clientResponse = OCRA.generateOCRA("", password, counter,
                                    serverChallenge, clientChallenge, "",
                                    getSHA256Hash(clientString), serverDateTime);
                            // Spaces are removed before the value is sent as RC in sendAuthReply.
                            clientResponse = this.clientResponse.replace(" ", "");
                        } catch (Exception e) {
                            if (MSTCentralManager.ERROR) {
                                MistLog.e(MSTCentralManager.tag, "Exception in handleMessage in RC calculations " + e.getMessage());
                            }
                        }

                        this.mistNVWebSocketListener.onConnectionStatus(this, "Keyhash values matched");
                        sendAuthReply();
                    } else {
                        this.mistNVWebSocketListener.onDisconnected(this, 999, "Auth Failed on Client Side");
                    }
                } else {
                    // Code 977 covers a missing field, an empty RS or QS, and a datetime that is
                    // not positive.
                    this.mistNVWebSocketListener.onDisconnected(this, 977, "Server Failed to Respond");
                }


            } else if (WebSocketCommon.isAuth(wb) && !WebSocketCommon.isHelloResponse(wb)) {
                // The server's final verdict carries authed and nextcounter. A missing authed
                // leaves false and reports code 999. If authed parses but nextcounter does not,
                // the authed value read is still used.
                JSONObject authRecv = WebSocketCommon.getMessageJSON(wb);
                long endTime = new Date().getTime();
                long requestTime = startingDate.getTime();
                boolean authed = false;
                try {
                    authed = authRecv.getBoolean("authed");
                    this.nextCounter = authRecv.getLong("nextcounter");
                } catch (JSONException e) {
                    if (MSTCentralManager.ERROR) {
                        MistLog.e(MSTCentralManager.tag, "JSONException in handleMessage isAuth " + e.getMessage());
                    }
                }

                this.authStatus = authed;

                if (authed) {
                    this.mistNVWebSocketListener.onConnectionStatus(this, "Connected Successfully");
                    this.mistNVWebSocketListener.onConnected(this);
                } else {
                    this.mistNVWebSocketListener.onDisconnected(this, 999, "Auth Failed on Server Side");
                }
            } else if (WebSocketCommon.isLocationReq(wb)) {
                // getResponseHandle takes no argument, so the handle comes from WebSocketCommon
                // itself rather than from wb.
                int locationRespHandle = WebSocketCommon.getResponseHandle();
                JSONObject locationRespMsg = WebSocketCommon.getMessageJSON(wb);
                this.mistNVWebSocketListener.onLocationResponse(this, locationRespMsg.toString(), locationRespHandle);

            } else if (WebSocketCommon.isNotificationMessage(wb)) {
                JSONObject notificationMsg = WebSocketCommon.getMessageJSON(wb);
                this.mistNVWebSocketListener.onNotificationMessage(this, notificationMsg.toString());

            } else if (WebSocketCommon.isRestCall(wb)) {
                // The handle byte is mapped back to its query type; an unknown handle gives a null
                // type. If mistNVRestApiQueryListener is unset, the resulting exception is caught
                // below and the answer is only logged.
                Integer handle = getHandle(wb);
                String restResponseType = RESTHandlerToTypeMapping.get(handle);
                String message = WebSocketCommon.getMessage(wb);
                mistNVRestApiQueryListener.onRestResponse(this, message, restResponseType);

            } else if (WebSocketCommon.isTime(wb)) {
                String message = WebSocketCommon.getMessage(wb);
                this.mistNVWebSocketListener.onReceivedTime(this, message);

            } else {
                // Anything that matches no test is parsed as JSON; a body that is not JSON ends in
                // the catch below.
                JSONObject locationRespMsg = WebSocketCommon.getMessageJSON(wb);
                this.mistNVWebSocketListener.onMessage(this, locationRespMsg.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

        }
    }

    /**
     * Decodes the whole backing array, binary header included, as UTF-8; it is used only for debug
     * logs.
     */
    private String getInformation(ByteBuffer wb) {
        byte[] array = wb.array();
        return new String(array, Charset.forName("UTF-8"));
    }

    /**
     * Returns 64 lowercase hex characters; used for the short password and for both handshake
     * strings.
     */
    public String getSHA256Hash(String data) {
        return Hashing.sha256().hashString(data, Charsets.UTF_8).toString();
    }

    /**
     * Builds the text both sides hash, for example "START, Version 2, ID v1.abcd, Model sdk,
     * Firmware 1.0, Suite 1, Cert <hex of the encoded certificate>, CipherSuite n, Entity SERVER,
     * END". Any change to this format breaks matching with the server.
     */
    public String getSVersion2(int version, String id, String model, String firmware, int suite,
                               Certificate certificate, int cipher, String entity) {

        byte[] bytesCert = null;
        try {
            bytesCert = certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "CertificateEncodingException in getSVersion2: " + e.getMessage());
            }
        }
        return "START, Version " + version + ", ID " + id + ", Model " + model + ", Firmware " + firmware + ", Suite " + suite
                + ", Cert " + new String(Hex.encodeHex(bytesCert))
                + ", CipherSuite " + cipher + ", Entity " + entity + ", END";


    }

    /**
     * Builds the reply JSON (version, nextdatetime_ns, authed, RC) and, as a side effect, resets
     * startingDate.
     */
    private JSONObject AuthReply(int version, long nextDateTime, boolean authed, String RC) {

        JSONObject authObj = new JSONObject();

        try {
            startingDate = new Date();
            authObj.put("version", version);
            authObj.put("nextdatetime_ns", nextDateTime);
            authObj.put("authed", authed);
            authObj.put("RC", RC);
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "JSONException in AuthReply: " + e.getMessage());
            }
        }

        return authObj;
    }

    /**
     * Finds the first "ep-rest" in the frame and keeps it plus the next character. It then removes
     * the name and subtracts '0', the reverse of the '0' + handle encoding in the send methods:
     * '1' gives 1, ':' gives 10. If "ep-rest" is absent, substring throws and handleMessageBlob
     * drops the frame.
     */
    private Integer getHandle(ByteBuffer wb) {

        byte[] array = wb.array();
        String handle = "";
        try {
            handle = new String(array, "UTF8");
        } catch (UnsupportedEncodingException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in getHandle: " + e.getMessage());
            }
        }

        handle = handle.substring(handle.indexOf("ep-rest"), handle.indexOf("ep-rest") + 7 + 1);
        handle = handle.replaceAll("ep-rest", "");
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "ep-rest Handle Received: " + handle);
        }
        return handle.charAt(0) - '0';

    }

    /**
     * Layout: a fin byte, a version byte, one byte of protocol-name length, the name in UTF-8, one
     * handle byte, then the UTF-8 message. Example: "ep-req" with handle 5 gives 01 02 06, the six
     * name bytes, 05, then the body. Only the low 8 bits of the handle are kept.
     */
    private WebSocketFrame specialAssemble(String protocol, char fin, char protocolVersion, int handleCounter, String message) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write((byte) fin);
        stream.write((byte) protocolVersion);
        stream.write((byte) protocol.length());
        try {
            // ByteArrayOutputStream.write(byte[]) is declared to throw IOException, which is why
            // the catch is needed; writes to memory do not fail.
            stream.write(protocol.getBytes("UTF8"));
            stream.write((byte) handleCounter);
            stream.write(message.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in specialAssemble: " + e.getMessage());
            }
        } catch (IOException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "IOException in specialAssemble: " + e.getMessage());
            }
        }

        // Marked final, so the frame is a complete message by itself.
        WebSocketFrame frame = WebSocketFrame.createBinaryFrame(stream.toByteArray());
        frame.setFin(true);
        return frame;
    }


    /**
     * Writes the same header as the string form, then copies header and body into one array of
     * length header plus body.
     */
    private WebSocketFrame specialAssemble(String protocol, char fin, char protocolVersion, int handleCounter, byte[] message) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write((byte) fin);
        stream.write((byte) protocolVersion);
        stream.write((byte) protocol.length());
        try {
            stream.write(protocol.getBytes("UTF8"));
            stream.write((byte) handleCounter);
        } catch (UnsupportedEncodingException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in specialAssemble: " + e.getMessage());
            }
        } catch (IOException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "IOException in specialAssemble: " + e.getMessage());
            }
        }

        byte[] t1 = stream.toByteArray();

        byte[] t2 = new byte[t1.length + message.length];
        for (int i = 0; i < t1.length; i++) {
            t2[i] = t1[i];
        }

        for (int i = 0; i < message.length; i++) {
            t2[t1.length + i] = message[i];
        }

        WebSocketFrame frame = WebSocketFrame.createBinaryFrame(t2);
        frame.setFin(true);
        return frame;
    }

    /**
     * Starts the handshake by refreshing counter and drawing a new client challenge.
     * handleMessageBlob reuses both to check the server's answer, so a second hello sent before
     * that answer replaces them.
     */
    private void sendHelloAuth() {
        updateCounter();
        clientChallenge = getChallenge();
        WebSocketFrame frame = specialAssemble("ep-auth", (char)1, (char)2, 0, helloMessage(helloVersion, helloSuite,
                model, firmware, id, counter, clientChallenge).toString());
        mistNVWebSocketListener.onConnectionStatus(this, "Sending Hello Auth Message");
        websocket.sendFrame(frame);
    }

    /**
     * Sends authed true with the RC and nextDateTime computed in handleMessageBlob; it is
     * meaningful only after a matched server response.
     */
    private void sendAuthReply() {
        WebSocketFrame frame = specialAssemble("ep-auth", (char)1, (char)2, 0, AuthReply(helloVersion, nextDateTime, true, clientResponse).toString());
        mistNVWebSocketListener.onConnectionStatus(this, "Sending Auth Reply Message");
        websocket.sendFrame(frame);
    }

    private void updateCounter() {
        counter = new Date().getTime();
    }

    /**
     * Returns 44 characters: 43 drawn with SecureRandom from the 62-character set, plus a trailing
     * '='.
     */
    private String getChallenge() {
        String SALTCHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY0123456789";
        SecureRandom random = new SecureRandom();
        String data = "";
        for(int i=0; i<43; i++){
            data += SALTCHARS.charAt(random.nextInt(SALTCHARS.length()));
        }
        
        data +="=";
        return data;
    }

    /**
     * Builds the hello JSON (version, suite, model, firmware, id, counter, QC) and, as a side
     * effect, resets startingDate.
     */
    private JSONObject helloMessage(int version, int suite, String model, String firmware, String id, long counter, String QC) {

        JSONObject helloObj = new JSONObject();

        try {
            startingDate = new Date();
            helloObj.put("version", version);
            helloObj.put("suite", suite);
            helloObj.put("model", model);
            helloObj.put("firmware", firmware);
            helloObj.put("id", id);
            helloObj.put("counter", counter);
            helloObj.put("QC", QC);
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "JSONException in helloMessage: " + e.getMessage());
            }
        }

        return helloObj;

    }



    /**
     * Returns whether the app is running on an Android emulator
     *
     * @return boolean : True if running on Emulator else false
     */
    public static boolean isAndroidEmulator() {
        String model = Build.MODEL;
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "model=" + model);
        }
        String product = Build.PRODUCT;
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "product=" + product);
        }
        boolean isEmulator = false;
        // Counts as an emulator when PRODUCT is exactly "sdk" or contains "_sdk" or "sdk_", for
        // example "sdk_gphone_x86"; a null PRODUCT gives false, and MODEL is only logged.
        if (product != null) {
            isEmulator = product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
        }
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "isEmulator=" + isEmulator);
        }
        return isEmulator;
    }

}
