/*
 * Opens and feeds a single web-socket connection for a venue, built by the MistNVWebSocketClient
 * class. connectToMist first creates the client for hostUri. It then loads a BKS trust store
 * picked by that exact URI from the app's raw resources and builds trust managers and a TLSv1.2
 * socket factory that enables only the MistSSLCipherSuite suites. On Wi-Fi it also applies any
 * HTTPS proxy from system properties, and then it connects. Each send method sets the client's
 * messageType and then hands the payload to the client, so connectToMist must run before any send,
 * because socketClient stays null until then.
 */
package com.dranotia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dranotia.android.logging.MistLog;
import com.neovisionaries.ws.client.ProxySettings;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Holds one socketClient at a time; connectToMist replaces it, and every send and getMessageType
 * call goes to whichever client is current.
 */
public class MistNVWebSocketManager {

    // Web Socket
    private MistNVWebSocketClient socketClient;

    /**
     * Keystore type passed to KeyStore.getInstance when the trust store is loaded from the raw
     * resource.
     */
    final String STORETYPE = "BKS";
    /**
     * Password used to load the trust store resource; it must match the one the resource was built
     * with, or store.load fails with an IOException.
     */
    final String STOREPASSWORD = "mistsystem";

    /**
     * Takes its value from the client class's simple name rather than this class's, so this
     * manager's log lines share a tag with the client's.
     */
    public static final String TAG = MistNVWebSocketClient.class.getSimpleName();

    private Context context;
    private String venueId;
    private String venuePassword;
    private MistNVWebSocketListener mistNVWebSocketListener;
    private MistCommonManager mistCommonManager;
    private MistNVRestAPIManagerListener mistNVRestApiQueryListener;
    private String hostUri;
    /**
     * Static and volatile, so the flag is shared by every manager instance and a write on one
     * thread is visible to readers on others.
     */
    private static volatile boolean enabledPacketLogging = false;

    /**
     * Only stores the arguments; no connection is made and socketClient stays null until
     * connectToMist is called.
     */
    public MistNVWebSocketManager(Context context, MistNVWebSocketListener mistNVWebSocketListener,
                           String venueId, String venuePassword, String hostUri, MistCommonManager mistCommonManager) {
        this.context = context;
        this.venueId = venueId;
        this.venuePassword = venuePassword;
        this.mistNVWebSocketListener = mistNVWebSocketListener;
        this.mistCommonManager = mistCommonManager;
        this.hostUri = hostUri;
    }

    /**
     * The listener is only handed to the client inside connectToMist, so setting it after
     * connecting does not reach the current client.
     */
    public void setRestApiQueryListener(MistNVRestAPIManagerListener listener) {
        mistNVRestApiQueryListener = listener;
    }

    //----------------------------------------------------------------------------------------------
    //  Web-Socket Connection
    //----------------------------------------------------------------------------------------------

    public synchronized void connectToMist() {

        // An open client is closed before its reference is replaced, so the manager never leaves
        // an open socket it can no longer reach.
        if (socketClient != null && socketClient.isOpen()) {
            socketClient.close();
        }

        try {
            // The client must exist before setupTrustManagers runs, because that method calls
            // socketClient.setTrustManager and would hit a null reference otherwise.
            socketClient = new MistNVWebSocketClient(new URI(hostUri), mistNVWebSocketListener,
                    context, venueId, venuePassword, mistCommonManager);
            TrustManager[] trustManagers = this.setupTrustManagers();
            socketClient.setRestApiQueryListener(mistNVRestApiQueryListener);
            socketClient.setSocketFactory(this.getWebSocketFactory(trustManagers));
            // The listener hears of the attempt before the blocking connect call, and it hears
            // again from the catch blocks if the attempt fails.
            mistNVWebSocketListener.onConnectionStatus(socketClient, "Attempt to connect...");
            Log.d(TAG, "Proxy: WebSocket connecting ... : " + socketClient.toString());
            socketClient.connect();

        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException |
                URISyntaxException | IOException | KeyManagementException e) {
            // If the URI itself fails to parse, socketClient was never reassigned, so the listener
            // gets the previous client (possibly just closed) or null.
            if (mistNVWebSocketListener != null) {
                Log.d(TAG, "Proxy: WebSocket Unable to connect: " + e.getLocalizedMessage());
                mistNVWebSocketListener.onConnectionStatus(socketClient,
                        "Unable to connect: " + e.getLocalizedMessage());
            }
        } catch (WebSocketException e) {
            if (mistNVWebSocketListener != null) {
                Log.d(TAG, "Proxy: WebSocket Unable to connect: " + e.getLocalizedMessage());
                mistNVWebSocketListener.onConnectionStatus(socketClient,
                        "Unable to connect: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Builds the trust managers from the per-host CA store. As a side effect, it gives the current
     * socketClient a MistTrustManager backed by the same store.
     */
    private TrustManager[] setupTrustManagers() throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {

        KeyStore store = KeyStore.getInstance(STORETYPE);  
        InputStream inputStream = this.getCAForHostURL(this.hostUri);
        // The stream comes from getCAForHostURL, so the store's contents depend on the exact
        // hostUri string.
        store.load(inputStream, STOREPASSWORD.toCharArray());

        TrustManagerFactory trustManagerFactory =  TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // Initialising the factory with the loaded store means its default managers check
        // certificates against these CAs rather than the system ones.
        trustManagerFactory.init(store);

        // Setup MistTrustManager
        MistTrustManager mistTrustManager = new MistTrustManager();
        mistTrustManager.setTrustStore(store);

        // Setup SocketClient with MistTrustManager with the TrustStore
        socketClient.setTrustManager(mistTrustManager);

        // With a single default manager, length is 1: the new array has 2 slots, the copy loop
        // does not run, and the MistTrustManager goes in slot 1.
        TrustManager[] defaultTrustManagers = trustManagerFactory.getTrustManagers();

        // Copy the default trust managers after the first one, then append the MistTrustManager
        TrustManager[] trustManagers = new TrustManager[defaultTrustManagers.length + 1];
  	    for (int i = 1; i < defaultTrustManagers.length; i++) {
  	      trustManagers[i] = defaultTrustManagers[i];
  	    }

        trustManagers[defaultTrustManagers.length] = mistTrustManager;

        return trustManagers;
    }

    /**
     * Matches the whole URI string, including scheme, port and path, so "…:443/ws" and "…/ws" for
     * the same host are different cases.
     */
    protected InputStream getCAForHostURL(String hostUrl) {
        InputStream inputStream;
        switch (hostUrl) {
            case "wss://client-terminator-dev.mistsys.net:443/ws":
            case "wss://client-terminator-staging.mistsys.net:443/ws":
                // getIdentifier looks the resource up by name at runtime. If the name is missing
                // it returns 0, and openRawResource then throws Resources.NotFoundException.
                inputStream = context.getResources().openRawResource(
                        context.getResources().getIdentifier("client_staging_ca_cert", "raw",
                                context.getPackageName()));
                break;
            case "wss://client-terminator.gc1.mistsys.com/ws":
                inputStream = context.getResources().openRawResource(
                        context.getResources().getIdentifier("client_googlestaging_ca_cert",
                                "raw", context.getPackageName()));
                break;
            case "wss://client-terminator.gc1.dranotia.com/ws":
                inputStream = context.getResources().openRawResource(
                        context.getResources().getIdentifier("client_googleproduction_ca_cert",
                                "raw", context.getPackageName()));
                break;
            case "wss://client-terminator.gc2.dranotia.com:443/ws":
                inputStream = context.getResources().openRawResource(
                        context.getResources().getIdentifier("client_cacerts_gc2_canada", "raw",
                                context.getPackageName()));
                break;
            case "wss://client-terminator.ac2.dranotia.com:443/ws":
                inputStream = context.getResources().openRawResource(
                        context.getResources().getIdentifier("cacerts_ac2", "raw",
                                context.getPackageName()));
                break;
            case "wss://client-terminator.eu.dranotia.com:443/ws":
                inputStream = context.getResources().openRawResource(
                        context.getResources().getIdentifier("client_eu_ca_cert", "raw",
                                context.getPackageName()));
                break;
            case "wss://client-terminator.mistsys.net:443/ws":
                inputStream = context.getResources().openRawResource(
                        context.getResources().getIdentifier("client_production_ca_cert", "raw",
                                context.getPackageName()));
                break;
            case "wss://client-terminator-kalam.mist.zone:443/ws":
                inputStream = context.getResources().openRawResource(
                        context.getResources().getIdentifier("client_kalam_ca_cert", "raw",
                                context.getPackageName()));
                break;
            // Any URI not listed above, such as one with a different port spelling, gets the
            // production CA resource.
            default:
                inputStream = context.getResources().openRawResource(
                        (context.getResources().getIdentifier("client_production_ca_cert", "raw",
                                context.getPackageName())));
                break;
        }
        return inputStream;
    }

    /**
     * Builds the factory that the client connects through: proxy settings first, then the TLS
     * socket factory built from the given trust managers.
     */
    private WebSocketFactory getWebSocketFactory(TrustManager[] trustManagers)
            throws NoSuchAlgorithmException, KeyManagementException {

        WebSocketFactory factory = new WebSocketFactory();

        // Try to figure out proxy settings
        String hostProperty = System.getProperty("https.proxyHost");
        String portProperty = System.getProperty("https.proxyPort");
        // A missing port property becomes -1, which fails the port > -1 test below, so no proxy is
        // set.
        int port = Integer.parseInt(portProperty == null ? "-1" : portProperty);

        // getConnectionType returns ConnectivityManager.TYPE_WIFI, which is 1, for a connected
        // Wi-Fi network, so the proxy is applied only on Wi-Fi and never on mobile data (0) or
        // with no network (-1).
        if (hostProperty != null && port > -1 && getConnectionType(context) == 1) {
            // Use proxy
            ProxySettings proxySettings = factory.getProxySettings();
            proxySettings.setHost(hostProperty);
            proxySettings.setPort(port);

            Log.d(TAG, "MarvisSDK: Proxy: setProxy( " + hostProperty + " : " + port + " )");

        } else {
            Log.d(TAG, "MarvisSDK: Proxy: set no proxy");
        }

        factory.setSSLSocketFactory(this.getSocketFactory(trustManagers));

        return factory;
    }

    /**
     * Returns 0 (TYPE_MOBILE) or 1 (TYPE_WIFI) for a connected network of that type. It returns -1
     * when there is no ConnectivityManager, no active network, a disconnected network, or any
     * other network type.
     */
    static int getConnectionType(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() ==
                ConnectivityManager.TYPE_MOBILE) {
            return ConnectivityManager.TYPE_MOBILE;
        } else if (networkInfo != null && networkInfo.isConnected() &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectivityManager.TYPE_WIFI;
        } else if (networkInfo != null && !networkInfo.isConnected()) {
            return -1;
        }
        return -1;
    }

    /**
     * Asks for TLSv1.2 by name; getInstance throws NoSuchAlgorithmException if the platform lacks
     * it, and connectToMist reports that to the listener.
     */
    private SSLSocketFactory getSocketFactory(TrustManager[] trustManagers)
            throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
        // Null key managers mean no client certificate is offered, and a null SecureRandom leaves
        // the default source of randomness in place.
        sslcontext.init(null, trustManagers, null);
        final SSLSocketFactory factory = sslcontext.getSocketFactory();

        // Wraps the context's factory so that sockets only enable the Mist cipher suites
        return new SSLSocketFactory() {


            @Override
            public String[] getDefaultCipherSuites() {
                return MistSSLCipherSuite.getCipherSuites();
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return MistSSLCipherSuite.getCipherSuites();
            }

            @Override
            public Socket createSocket() throws IOException {
                // Unconnected sockets get the restricted suite list before they are returned, so
                // the handshake can only negotiate one of those suites.
                Socket s = factory.createSocket();
                String[] cipherSuites = getDefaultCipherSuites();
                ((SSLSocket)s).setEnabledCipherSuites(cipherSuites);
                return s;
            }

            @Override
            public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                    throws IOException {

                // Layered sockets, made over an existing plain socket such as one tunnelled
                // through a proxy, are restricted the same way.
                Socket s = factory.createSocket(socket, host, port, autoClose);

                String[] cipherSuites = getDefaultCipherSuites();

                ((SSLSocket)s).setEnabledCipherSuites(cipherSuites);

                return s;
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                    throws IOException, UnknownHostException {
                return null;
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return null;
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                                       int localPort) throws IOException {
                return null;
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException,
                    UnknownHostException {
                throw null;
            }
        };
    }

    /**
     * Serialises the JSON to a string and sends it as terminal data, together with the session id,
     * event count and state the client is given.
     */
    protected void send(JSONObject message, long statisticsSessionId, long appEventCount, String state) {
        socketClient.messageType = NVMessageType.EP_TERM_DATA;
        String stringMessage = message.toString();
        socketClient.sendRequestData(stringMessage, statisticsSessionId, appEventCount, state);

        if (MSTCentralManager.DEBUG)
            MistLog.d(TAG, "Sending Web-Socket Message: " + stringMessage);
    }

    protected void sendCompressedData(byte[] message, long statisticsSessionId, long appEventCount,
                                      String state) {
        // The byte-array overload sends the bytes as they are, with the same session id, event
        // count and state arguments as the JSON overload.
        socketClient.messageType = NVMessageType.EP_TERM_DATA;
        try {
            String decodedString = new String(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag,
                        "UnsupportedEncodingException in sendCompressedData byte array version: " + e.getMessage());
            }
        }

        socketClient.sendRequestData(message, statisticsSessionId, appEventCount, state);

        if (MSTCentralManager.DEBUG)
            MistLog.d(TAG, "Sending Web-Socket Message: " + message);
    }

    /**
     * Same as the overload above, but it also passes isBatched and batchTimeOffset through to the
     * client's batched send.
     */
    protected void sendCompressedData(byte[] message, long statisticsSessionId, long appEventCount,
                                      boolean isBatched, long batchTimeOffset, String state) {
        socketClient.messageType = NVMessageType.EP_TERM_DATA;
        try {
            String decodedString = new String(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag,
                        "UnsupportedEncodingException in sendCompressedData byte array version: " + e.getMessage());
            }
        }

        socketClient.sendRequestData(message, statisticsSessionId, appEventCount, isBatched,
                batchTimeOffset, state);

        if (MSTCentralManager.DEBUG)
            MistLog.d(TAG, "Sending Web-Socket Message: " + message);
    }

    /**
     * Marks the message type as an app-modified location before handing the JSON string to the
     * client's dedicated send method.
     */
    protected void sendAppModifiedLocation(JSONObject message) {
        socketClient.messageType = NVMessageType.EP_APP_MODIFIED_LOCATION;
        String stringMessage = message.toString();
        socketClient.sendAppModifiedData(stringMessage);

        if (MSTCentralManager.DEBUG)
            MistLog.d(TAG, "Sending App modified Location: " + message);
    }

    /**
     * Byte-array form of the location send; the bytes go to the client unchanged.
     */
    protected void sendAppModifiedLocation(byte[] message) {
        socketClient.messageType = NVMessageType.EP_APP_MODIFIED_LOCATION;
        socketClient.sendAppModifiedData(message);

        if (MSTCentralManager.DEBUG)
            MistLog.d(TAG, "Sending App modified Location: " + message);
    }

    /**
     * sendLogs, sendMetrics and sendTelemetry all take the same telemetry path: set
     * EP_TERM_TELEMETRY, then send the JSON as a string.
     */
    protected void sendLogs(JSONObject message) {
        socketClient.messageType = NVMessageType.EP_TERM_TELEMETRY;
        String stringMessage = message.toString();
        socketClient.sendTelemetryData(stringMessage);
    }

    protected void sendMetrics(JSONObject message) {
        socketClient.messageType = NVMessageType.EP_TERM_TELEMETRY;
        String stringMessage = message.toString();
        socketClient.sendTelemetryData(stringMessage);
    }

    protected void sendTelemetry(JSONObject message) {
        socketClient.messageType = NVMessageType.EP_TERM_TELEMETRY;
        String stringMessage = message.toString();
        socketClient.sendTelemetryData(stringMessage);
    }

    /**
     * REST queries take the request type separately; this overload sends the message as a string.
     */
    protected void sendRest(String message, String requestType) {
        socketClient.messageType = NVMessageType.EP_TERM_REST;
        socketClient.sendRestQuery(message, requestType);
    }

    /**
     * Passes the JSON object itself, not a string, to the client's full REST query method.
     */
    protected void sendFullRest(JSONObject message, String requestType) {
        socketClient.messageType = NVMessageType.EP_TERM_REST;
        socketClient.sendFullRestQuery(message, requestType);
    }

    /**
     * Requests the time from the server; there is no payload, only the message type.
     */
    protected void sendTimeRequest() {
        socketClient.messageType = NVMessageType.EP_TERM_TIME;
        socketClient.sendGetTime();
    }

    /**
     * The static flag is always updated, but it only reaches a client if one already exists; with
     * no client yet, only the flag changes.
     */
    protected void setEnabledPacketLogging(boolean enablePacketLogging) {
        MistNVWebSocketManager.enabledPacketLogging = enablePacketLogging;
        if (socketClient != null) {
            socketClient.setEnabledPacketLogging(enablePacketLogging);
        }
    }

    protected boolean getEnabledPacketLogging() {
        return MistNVWebSocketManager.enabledPacketLogging;
    }

    /**
     * Reports the type set by the most recent send call, and it needs a client to exist.
     */
    protected NVMessageType getMessageType() {
        return socketClient.messageType;
    }

    /**
     * Does nothing before the first connectToMist. It keeps the socketClient reference, so
     * getMessageType and the send methods still reach the same client object afterwards.
     */
    protected void disconnect() {
        if (socketClient != null) {
            socketClient.disconnect();
        }
    }
}
