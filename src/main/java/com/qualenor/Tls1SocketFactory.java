/*
 * Creates sockets from a supplied SSLContext and limits each SSLSocket to the protocols whose
 * names start with "TLSv1". Both createSocket overrides follow the same path: build the socket
 * from sslContext's factory, then filter its protocols in enableTls1. For example, if a socket
 * supports SSLv3, TLSv1 and TLSv1.2, only TLSv1 and TLSv1.2 stay enabled.
 */
package com.qualenor;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class Tls1SocketFactory extends SSLSocketFactory {

    private SSLContext sslContext;

    public Tls1SocketFactory(SSLContext sslContext) throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException {
        // The superclass gets a null KeyStore, but both overrides build their sockets from
        // sslContext instead.
        super((KeyStore) null);
        this.sslContext = sslContext;
    }

    private void enableTls1(SSLSocket sslSocket) {
        List<String> protocols = new ArrayList<String>();
        for (String protocol : sslSocket.getSupportedProtocols()) {
            if (protocol.startsWith("TLSv1")) {
                protocols.add(protocol);
            }
        }
        // If the socket supports no TLSv1-prefixed name, "TLSv1" is requested anyway.
        if (protocols.isEmpty()) {
            protocols.add("TLSv1");
        }
        sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Socket r = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        if (r instanceof SSLSocket) {
            enableTls1((SSLSocket) r);
        }
        return r;
    }

    @Override
    public Socket createSocket() throws IOException {
        Socket r = sslContext.getSocketFactory().createSocket();
        if (r instanceof SSLSocket) {
            enableTls1((SSLSocket) r);
        }
        return r;
    }
}
