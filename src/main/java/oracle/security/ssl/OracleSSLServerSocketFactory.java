package oracle.security.ssl;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * SSLServerSocketFactory that also carries credentials and a protocol version, which are set on the
 * factory before server sockets are created.
 */
public abstract class OracleSSLServerSocketFactory extends SSLServerSocketFactory
{
    /**
     * Set the SSL credentials
     */
    public abstract void setSSLCredentials(OracleSSLCredential sslCredentials)
	throws SSLException;

    /**
     * Set the protocol version to use
     */
    public abstract void setSSLProtocolVersion(int version) throws SSLException;
}
