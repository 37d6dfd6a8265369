/*
 * Creates server-side SSL sockets: every accept waits for a connection, wraps it in an
 * OracleSSLSocketImpl and completes the SSL handshake before returning it. Each accepted socket is
 * built by one internal socket factory, which gets the owning factory's credentials and the
 * protocol version on every call. It then gets this server socket's cipher list, client-auth flag
 * and client-mode flag. The owning factory must be set through setSSLSocketFactory before accept
 * is called.
 */
package oracle.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;

class OracleSSLServerSocketImpl extends SSLServerSocket 
{
    private OracleSSLServerSocketFactoryImpl m_factoryImpl = null;
    // -1 until setSSLProtocolVersion is called; the factory's version applies until then
    private int          m_sslProtocolVer  = -1;
    /**
     * One socket factory serves every accept; accept overwrites its credentials and version each
     * time, so the shared state is only consistent because accept is synchronized.
     */
    private OracleSSLSocketFactoryImpl  m_socketFactoryImpl= new OracleSSLSocketFactoryImpl();
    /**
     * Starts as every supported suite; whatever list is held when accept runs is given to the new
     * socket.
     */
    protected String[]    m_enabledCipherList = OracleSSLCipherSuite.getSupportedCipherSuites();

    protected boolean     m_useClientMode   = false;
    protected boolean     m_isClientAuthReqd  = false;

    protected OracleSSLServerSocketImpl (int port) throws IOException 
    {
        super (port);
    }

   protected OracleSSLServerSocketImpl (int port, int backlog) throws IOException 
   {
        super (port, backlog);
    }

    protected OracleSSLServerSocketImpl (int port, int backlog, InetAddress bindAddr) throws IOException 
    {
        super(port, backlog, bindAddr);
    }

    public synchronized Socket accept() throws IOException 
    {

	// Credentials and protocol version are copied from the owning factory on every accept, so
	// later factory changes apply to later connections; a version set on this socket comes first.
	m_socketFactoryImpl.setSSLCredentials( m_factoryImpl.getSSLCredentials());
	m_socketFactoryImpl.setSSLProtocolVersion( m_sslProtocolVer != -1 ? m_sslProtocolVer :
	                                           m_factoryImpl.getSSLProtocolVersion());
        // The no-argument createSocket returns an unconnected OracleSSLSocketImpl already bound to
        // m_socketFactoryImpl, ready for implAccept.
        OracleSSLSocketImpl socket = (OracleSSLSocketImpl) m_socketFactoryImpl.createSocket() ;

	// Blocks until a client connects and attaches that connection to the socket; it must come
	// before initSSLContext, which reads the peer's address and port.
	implAccept(socket);
        socket.initSSLContext(
                socket.getInetAddress().getHostAddress().getBytes(),
                socket.getPort(), socket);
        // Cipher suites, client auth and mode are applied before startHandshake so that the
        // handshake uses them.
        socket.setEnabledCipherSuites(m_enabledCipherList);
        socket.setNeedClientAuth(m_isClientAuthReqd);
        socket.setUseClientMode(m_useClientMode);
        // The handshake runs inside accept, so a client that stalls or fails the handshake holds
        // up or aborts this accept call.
        socket.startHandshake();
	// Called only after the handshake has completed.
	socket.setSSLSessionContext();
        return socket;
    }

    public void close() throws IOException 
    {
        super.close();
    }

    public boolean getEnableSessionCreation()
    {
        return false;
    }

    public      String[]      getEnabledCipherSuites()
    {
        // A copy is returned so a caller cannot alter the list later sockets get.
        return m_enabledCipherList.clone();
    }

    public boolean getNeedClientAuth()
    {
        return m_isClientAuthReqd;
    }

    public String[] getSupportedProtocols()
    {
        return OracleSSLSocketImpl.PROTOCOLS.clone();
    }

    public String[] getEnabledProtocols()
    {
        return OracleSSLSocketImpl.PROTOCOLS.clone();
    }

    /**
     * The protocol version is set with setSSLProtocolVersion; this setting is ignored.
     */
    public void setEnabledProtocols(String[] protocols)
    {
    }

    /**
     * Client authentication is either needed or not asked for: wanting it is not offered.
     */
    public boolean getWantClientAuth()
    {
        return false;
    }

    public void setWantClientAuth(boolean want)
    {
    }

    public      String[]        getSupportedCipherSuites()
    {
        return (OracleSSLCipherSuite.getSupportedCipherSuites());
    }

    public boolean getUseClientMode()
    {
        return m_useClientMode;
    }

    public void setEnableSessionCreation(boolean flag)
    {
        // Session creation is not configurable; the setting is ignored.
        return;
    }

    public void setEnabledCipherSuites(String[] suites)
    {
        // Affects only sockets accepted after this call; sockets already returned keep their
        // suites.
        m_enabledCipherList =  OracleSSLSocketImpl.enabledCipherSuites(suites);
    }

    public void setNeedClientAuth(boolean flag)
    {
        this.m_isClientAuthReqd = flag;
    }
    
    public void setSSLProtocolVersion (int sslProtocolVer) throws SSLException
    {
        // Same five values the socket factory accepts; a rejected value throws and keeps the
        // previous setting.
        if (sslProtocolVer == 0 || sslProtocolVer == 100 ||
            sslProtocolVer == 101 || sslProtocolVer == 2 ||
            sslProtocolVer == 768) 
        {
            m_sslProtocolVer = sslProtocolVer;
        } 
        else 
        {
            throw new SSLException ("SSL protocol version not supported");
        }
    }
    /**
     * Package-private link to the owning factory; accept reads its credentials and version on
     * every call.
     */
    void setSSLSocketFactory(OracleSSLServerSocketFactoryImpl factoryImpl)
    {
	m_factoryImpl = factoryImpl;
    }

    public void setUseClientMode(boolean mode)
    {
        this.m_useClientMode = mode;
    }
}
