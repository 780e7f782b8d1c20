package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Java Encrypted Connections, this class defines the trust manager for the handshake
 */
class MistTrustManager implements X509TrustManager {
    TrustManagerFactory tmf;
    String tmfAlgorithm;
    private KeyStore keystore;
    private Certificate serverCertificate;
    private String serverDNInformation;


    /**
     * Init a new trust manager.
     */
    public MistTrustManager() {
        String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

        try {
            TrustManagerFactory.getInstance(defaultAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "NoSuchAlgorithmException in Trust Manager construction");
        }

    }

    /**
     * Sets the global trust store for this trust manager.
     */
    protected void setTrustStore(KeyStore localKey) {
        // Read on every checkServerTrusted call, so a change applies from the next handshake. With
        // null, TrustManagerFactory.init falls back to the platform's default trust store.
        keystore = localKey;
    }

    /**
     * No client trust needed
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {

        //not used

        for (X509Certificate cert : chain) {
            if (cert == null) {
                continue;
            }
        }

    }


    /**
     * Checks the certificate for the chain. Saves the entire certificate information
     * in a local object. And the subject domain name as a String.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        //we are only interested on the first certificate of the chain, its subject DN is the domain
        //name we are connecting to

        for (X509Certificate cert : chain) {

            // Null entries are skipped so the first real certificate, normally the server's own,
            // is recorded. It is recorded before validation, so the getters show it even when
            // validation then throws.
            if (cert == null) {
                continue;
            }

            this.serverDNInformation = cert.getSubjectDN().toString();
            this.serverCertificate = cert;
            break;
        }

        // Validate the chain against the configured trust store, or the system one when none is set
        if (chain.length > 0) {
            try {
                // A new factory on each call picks up the current keystore. The first
                // X509TrustManager it yields decides, and its CertificateException propagates and
                // fails the handshake.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(keystore);
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                        return;
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                // Wrapped so that CertificateException stays the only checked exception this
                // method throws.
                throw new CertificateException(e);
            }
            throw new CertificateException("No X509TrustManager available");
        }
        throw new CertificateException("Empty certificate chain");
    }


    /**
     * Returns null, no accepted issuers are listed
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    /**
     * Returns the entire information about the current certificate saved locally
     * when checkServerTrusted is called.
     * @return Certificate object with all the server information about the certificate
     */
    protected Certificate getServerCertificate() {
        // Null until a server chain with a non-null certificate has been checked. Each later check
        // overwrites it.
        return this.serverCertificate;
    }

    /**
     * Returns the Distinguished Name or DN for the server certificate.
     * This name describes the domain name used by the server the client is tryng
     * to connect to.
     * @return String containing the description of the CA request information as field=value pairs
     */
    protected String getServerDNInformation() {
        return this.serverDNInformation;
    }

    /**
     * Returns the trust store set for this trust manager.
     * @return KeyStore for current trust manager.
     */
    protected KeyStore getKeyStore() {
        return this.keystore;
    }
}
