package oracle.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLException;

/**
 * Creates OracleSSLServerSocketImpl server sockets, each linked back to this factory, whose
 * credentials and protocol version it reads on every accept.
 */
public class OracleSSLServerSocketFactoryImpl extends OracleSSLServerSocketFactory
{
    // Holds the credentials and the version under the same rules as the client sockets' factory.
    private OracleSSLSocketFactoryImpl m_rules = new OracleSSLSocketFactoryImpl();

    public OracleSSLServerSocketFactoryImpl()
    {
    }

    public ServerSocket createServerSocket(int port) throws IOException
    {
	OracleSSLServerSocketImpl serverSocket = new OracleSSLServerSocketImpl(port);
	// Linked before the socket is returned. Because the socket reads the settings on each accept,
	// later calls to setSSLCredentials or setSSLProtocolVersion also reach sockets made earlier.
	serverSocket.setSSLSocketFactory(this);
	return serverSocket;
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException
    {
	// The backlog goes to the socket unchanged, as in the other overloads.
	OracleSSLServerSocketImpl serverSocket = new OracleSSLServerSocketImpl(port, backlog);
	serverSocket.setSSLSocketFactory(this);
	return serverSocket;
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address)
	throws IOException
    {
	OracleSSLServerSocketImpl serverSocket =
		new OracleSSLServerSocketImpl(port, backlog, address);
	serverSocket.setSSLSocketFactory(this);
	return serverSocket;
    }

    public String[] getDefaultCipherSuites()
    {
	// Default and supported are the same list, and each call gets its own copy.
	return OracleSSLCipherSuite.getSupportedCipherSuites();
    }

    public String[] getSupportedCipherSuites()
    {
	return OracleSSLCipherSuite.getSupportedCipherSuites();
    }

    OracleSSLCredential getSSLCredentials()
    {
	// Read by the server sockets at accept. Callers outside the package set values but cannot read
	// them back.
	return m_rules.getSSLCredentials();
    }

    int getSSLProtocolVersion()
    {
	return m_rules.getSSLProtocolVersion();
    }

    /**
     * A null argument is ignored, keeping the previous credentials.
     */
    public void setSSLCredentials(OracleSSLCredential sslCredentials)
	throws SSLException
    {
	m_rules.setSSLCredentials(sslCredentials);
    }

    /**
     * Default is 0. Accepts only 0, 100, 101, 2 and 768; any other value throws and keeps the
     * current version.
     */
    public void setSSLProtocolVersion (int version) throws SSLException
    {
	m_rules.setSSLProtocolVersion(version);
    }
}
