/*
 * Trust manager for TLS server certificates that adds public-key pinning on top of the platform's
 * default validation. checkServerTrusted requires an RSA auth type and runs the default
 * X509TrustManager over the chain. It then compares the leaf certificate's encoded public key, as
 * hex, against the configured pins.
 */
package com.brirotec.util;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PublicKeyPinningTrustManager implements X509TrustManager {
    private String[] pins;

    /**
     * A null array, or one holding only nulls, turns pinning off; otherwise at least one non-null
     * pin must match.
     */
    public PublicKeyPinningTrustManager(String[] pins) {
        this.pins = pins;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws
            CertificateException {
        // A null or empty chain raises IllegalArgumentException rather than CertificateException.
        if (chain == null) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is " +
                    "null");
        }

        if (chain.length <= 0) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        if (!(null != authType && authType.toUpperCase().contains("RSA"))) {
            throw new CertificateException("checkServerTrusted: AuthType is not RSA");
        }

        // The platform check runs before the pin comparison, so a chain it rejects fails even when
        // its key is pinned.
        platformTrustManager().checkServerTrusted(chain, authType);

        // let's validate each certificates we've pinned into our app
        RSAPublicKey respPublicKey = (RSAPublicKey) chain[0].getPublicKey();
        // BigInteger(1, ...) reads the whole encoded key as unsigned and prints it as hex without
        // leading zeros. Pins must be that full encoded key in the same form, compared ignoring
        // case.
        String modKey = new BigInteger(1, respPublicKey.getEncoded()).toString(16);

        if (pins == null) {
            return;
        }
        // let's see if the server's public key is our pinned keys
        boolean matched = false;
        boolean hasPin = false;
        for (int i = 0; i < pins.length; i++) {
            if (pins[i] == null) {
                continue;
            }
            hasPin = true;

            if (pins[i].equalsIgnoreCase(modKey)) {
                matched = true;
                break;
            }
        }

        if (hasPin && !matched) {
            throw new CertificateException("Public keys don't matched!");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Builds a TrustManagerFactory over the system default trust store on each call and returns
     * its first X509TrustManager, wrapping setup failures in CertificateException.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }

}
