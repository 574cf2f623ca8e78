/*
 * Wraps another SSLSocketFactory so that every SSL socket it creates has only TLSv1.1 and TLSv1.2
 * enabled. Each createSocket overload lets the delegate build the socket and then passes the
 * result through enableTls. The cipher-suite queries are answered by the delegate unchanged.
 */
package th.co.zaltefen.mpay;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory
{
    final SSLSocketFactory delegate;

    public TlsSocketFactory( SSLSocketFactory delegate )
    {
        this.delegate = delegate;
    }

    /**
     * Sockets that are not SSLSocket are returned unchanged. For SSL sockets the enabled protocol
     * list is replaced rather than extended, so any other protocol is turned off.
     * setEnabledProtocols throws IllegalArgumentException if the platform does not support one of
     * the two names.
     */
    private Socket enableTls( Socket socket )
    {
        if ( socket instanceof SSLSocket )
        {
            ( ( SSLSocket ) socket ).setEnabledProtocols(
                    new String[] { "TLSv1.1", "TLSv1.2" } );
        }
        return socket;
    }

    @Override
    public Socket createSocket( Socket socket, String host, int port, boolean autoClose ) throws IOException
    {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the socket underneath.
        socket = delegate.createSocket( socket, host, port, autoClose );
        return enableTls( socket );
    }

    @Override
    public String[] getDefaultCipherSuites( )
    {
        return delegate.getDefaultCipherSuites( );
    }

    @Override
    public String[] getSupportedCipherSuites( )
    {
        return delegate.getSupportedCipherSuites( );
    }

    @Override
    public Socket createSocket( String host, int port ) throws IOException
    {
        return enableTls( delegate.createSocket( host, port ) );
    }

    @Override
    public Socket createSocket( String host, int port, InetAddress localHost, int localPort ) throws IOException
    {
        return enableTls( delegate.createSocket( host, port, localHost, localPort ) );
    }

    @Override
    public Socket createSocket( InetAddress host, int port ) throws IOException
    {
        return enableTls( delegate.createSocket( host, port ) );
    }

    @Override
    public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort ) throws IOException
    {
        return enableTls( delegate.createSocket( address, port, localAddress, localPort ) );
    }
}
