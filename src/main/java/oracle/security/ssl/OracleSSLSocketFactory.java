package oracle.security.ssl;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that also carries credentials, a protocol version and trust managers, which are
 * set on the factory before sockets are created.
 */
public abstract class OracleSSLSocketFactory extends SSLSocketFactory 
{
    /*
     * Creates an SSL socket layered over the given socket.
     */
    public abstract Socket createSocket (Socket socket) throws IOException;

    /**
     * Return a list of TrustManagers
     */
    public abstract OracleX509TrustManagerInterface[] getTrustManagers();

    /**
     * Set the SSL credentials
     */
    public abstract void setSSLCredentials(OracleSSLCredential sslCredentials)
	throws SSLException;

    /**
     * Set the protocol version to use
     */
    public abstract void setSSLProtocolVersion(int version) throws SSLException;
    /**
     * Set TrustManagers to be used to determine whether to trust a peer certificate chain
     */
    public abstract void setTrustManagers(OracleX509TrustManagerInterface[] trustManagers);
}
