/*
 * Creates the client and server SSL sockets of this package, giving each one a reference to this
 * factory for its credentials, protocol version and trust managers. At construction it reads the
 * https.proxyHost and https.proxyPort system properties. If both are present and the port parses,
 * every create call that takes a destination host goes through that proxy. Such a call opens an
 * OracleHttpsSocket to the proxy and asks for a CONNECT tunnel before returning it. Calls that
 * layer over an existing socket never use the proxy. Setting credentials also replaces the trust
 * managers with one built from those credentials.
 */
package oracle.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLException;

public class OracleSSLSocketFactoryImpl extends OracleSSLSocketFactory 
{
    private OracleSSLCredential m_sslCredential = null;
    /**
     * 0 until setSSLProtocolVersion accepts another value.
     */
    private int    m_sslVersion  = 0;
    private static String HTTPS_PROXY_HOST_PROPERTY = "https.proxyHost";
    private static String HTTPS_PROXY_PORT_PROPERTY = "https.proxyPort";
    private static String HTTPS_NON_PROXY_HOSTS_PROPERTY = "https.nonProxyHosts";

    /**
     * Proxy settings are fixed when the factory is built; later changes to the system properties
     * are not seen by this instance.
     */
    private boolean isProxyEnabled = false;
    private String httpsProxyHost = null;
    private int httpsProxyPort = 0;
    private OracleX509TrustManagerInterface m_trustManagerA[] = null;

    public OracleSSLSocketFactoryImpl() 
    {
        isProxyEnabled = false;
        initProxySettings();
    }
    public Socket createSocket() throws IOException 
    {
	// Returned unconnected; the server socket attaches an incoming connection with implAccept.
	OracleSSLSocketImpl oracleSSLSocketImpl = new OracleSSLSocketImpl();
	oracleSSLSocketImpl.setSSLSocketFactory(this);
	return oracleSSLSocketImpl;
    }
    public Socket createSocket(String host, int port ) throws IOException 
    {
        // The proxy socket is built with the proxy's host and port, and makeProxyConnection opens
        // the tunnel to host:port before the socket is returned, so the SSL handshake travels
        // through the tunnel.
        if (isProxyEnabled)
        {
            OracleHttpsSocket oracleHttpsSocketProxy = new OracleHttpsSocket(
                    httpsProxyHost, httpsProxyPort);
            makeProxyConnection(oracleHttpsSocketProxy, host, port);
            oracleHttpsSocketProxy.setSSLSocketFactory(this);
            return oracleHttpsSocketProxy;
        }
        OracleSSLSocketImpl oracleSSLSocketImpl = 
                new OracleSSLSocketImpl(host, port);
        oracleSSLSocketImpl.setSSLSocketFactory(this);
        return oracleSSLSocketImpl;
    }
    public Socket createSocket(String host, int port, 
	    InetAddress clientHost, int clientPort)
	throws IOException 
    {
        // On the proxy path clientHost and clientPort are not used.
        if (isProxyEnabled)
        {
            OracleHttpsSocket oracleHttpsSocketProxy = 
                    new OracleHttpsSocket(httpsProxyHost, httpsProxyPort);
            makeProxyConnection(oracleHttpsSocketProxy, host, port);
            oracleHttpsSocketProxy.setSSLSocketFactory(this);
            return oracleHttpsSocketProxy;
        }
	OracleSSLSocketImpl oracleSSLSocketImpl = 
		new OracleSSLSocketImpl(host, port, clientHost, clientPort);
	oracleSSLSocketImpl.setSSLSocketFactory(this);
	return oracleSSLSocketImpl;
    }
    public Socket createSocket(InetAddress host, int port)
	throws IOException 
    {
        if (isProxyEnabled)
        {
            OracleHttpsSocket oracleHttpsSocketProxy = 
                    new OracleHttpsSocket(httpsProxyHost, httpsProxyPort);
            // The CONNECT line needs a name, so the address is turned into a host name, which
            // InetAddress may find by reverse lookup.
            makeProxyConnection(oracleHttpsSocketProxy, host.getHostName(), 
                    port);
            oracleHttpsSocketProxy.setSSLSocketFactory(this);
            return oracleHttpsSocketProxy;
        }
	OracleSSLSocketImpl oracleSSLSocketImpl = 
		new OracleSSLSocketImpl(host, port);
	oracleSSLSocketImpl.setSSLSocketFactory(this);
	return oracleSSLSocketImpl;
    }
    public Socket createSocket(InetAddress host, int port, 
    		InetAddress clientHost, int clientPort)
	throws IOException 
    {
        if (isProxyEnabled)
        {
            // Falls back to the two-argument form, so the local address and port are dropped when
            // a proxy is set.
            return createSocket(host, port);
        }
	OracleSSLSocketImpl oracleSSLSocketImpl = 
		new OracleSSLSocketImpl(host, port, clientHost, clientPort);
	oracleSSLSocketImpl.setSSLSocketFactory(this);
	return oracleSSLSocketImpl;
    }
    public Socket createSocket (Socket socket) throws IOException 
    {
	// Layers over a socket the caller already connected; no proxy is involved.
	OracleSSLSocketImpl oracleSSLSocketImpl = 
		new OracleSSLSocketImpl (socket);
	oracleSSLSocketImpl.setSSLSocketFactory(this);
	return oracleSSLSocketImpl;
    }
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) 
	    throws IOException 
    {
	OracleSSLSocketImpl oracleSSLSocketImpl = 
		new OracleSSLSocketImpl( socket, host, port, autoClose);
	oracleSSLSocketImpl.setSSLSocketFactory(this);
	return oracleSSLSocketImpl;
    }   
    public String[] getDefaultCipherSuites()
    {
	return OracleSSLCipherSuite.getSupportedCipherSuites();
    }

    /**
     * Package-private: the server socket copies this and the version into its socket factory on
     * every accept.
     */
    OracleSSLCredential getSSLCredentials()
    {
	return m_sslCredential;
    }

    int getSSLProtocolVersion()
    {
	return m_sslVersion;
    }

    public String[] getSupportedCipherSuites()
    {
	return OracleSSLCipherSuite.getSupportedCipherSuites();
    }
    /**
     * Return a list of TrustManagers
     */
    public OracleX509TrustManagerInterface[] getTrustManagers()
    {
	return m_trustManagerA;
    }

    /**
     * Both properties must be present and the port must parse; a bad port such as "abc" throws, is
     * caught here and leaves the proxy off.
     */
    private void initProxySettings() 
    {
        try
        {
            String proxyHostStr = System.getProperty(
                    HTTPS_PROXY_HOST_PROPERTY);
            String proxyPortStr = System.getProperty(
                    HTTPS_PROXY_PORT_PROPERTY);
            
            if ((proxyHostStr != null) && (proxyHostStr.trim() != null) &&
                    (proxyPortStr != null) && (proxyPortStr.trim() != null))
            {
                httpsProxyHost = proxyHostStr.trim();
                // A value of " 8080 " is trimmed and parsed to 8080.
                httpsProxyPort = Integer.parseInt(proxyPortStr.trim());
                isProxyEnabled = true;
            }
        } 
        catch (Exception exCntx)
        {
            isProxyEnabled = false;
        }
    }

    /**
     * Sends, for example, "CONNECT example.com:443 HTTP/1.0" followed by a User-Agent header and a
     * blank line to the proxy. A reply other than 200 refuses the tunnel: the socket is closed and
     * IOException thrown, as on any I/O error.
     */
    private void makeProxyConnection(OracleHttpsSocket proxySocket, 
    		String destHost, int destPort)
	throws IOException 
    {
      try
      {
        InputStream proxyInputStream = proxySocket.getRawInputStream();
        OutputStream proxyOutputStream = proxySocket.getRawOutputStream();
        String destPortStr = String.valueOf(destPort);
        StringBuffer connectionSetupRequest = 
                new StringBuffer("CONNECT ");
        connectionSetupRequest.append(destHost).append(":").
                append(destPortStr).append(" HTTP/1.0\r\n");
        connectionSetupRequest.append(
                "User-Agent: Oracle Proxy Enabled SSL Socket\r\n\r\n");
        String connectionSetupRequestStr = connectionSetupRequest.toString();
        // The request is plain ASCII, so its character count equals its byte count.
        proxyOutputStream.write(connectionSetupRequestStr.getBytes(),
                0, connectionSetupRequestStr.length());
        // The proxy's reply is read byte by byte up to the blank line that ends it, whatever
        // segments it comes in, so no byte of the tunnel is taken from the SSL handshake.
        StringBuffer connResponse = new StringBuffer();
        int readByte;
        // The end test comes before the read, so reading stops on the byte that completes the
        // blank line; end of stream also stops it, with whatever has arrived.
        while (!connResponse.toString().endsWith("\r\n\r\n") &&
                (readByte = proxyInputStream.read()) != -1)
            connResponse.append((char) readByte);
        String statusLine = connResponse.toString().split("\r\n")[0];
        // "HTTP/1.1 200 Connection established" and a bare "HTTP/1.0 200" pass; "HTTP/1.0 407
        // Proxy Authentication Required" and "HTTP/1.1 2000" fail.
        if (!statusLine.matches("HTTP/\\S+ 200( .*)?"))
            throw new IOException("Proxy refused the tunnel: " + statusLine);
      }
      catch (IOException e)
      {
        // Closing on every failure, refusal included, keeps a half-open proxy connection from
        // reaching the caller.
        proxySocket.close();
        throw e;
      }
    }
    
    public void setSSLCredentials(OracleSSLCredential sslCredentials)
	throws SSLException
    {
	// A null argument is ignored, keeping the earlier credentials and trust managers.
	if (sslCredentials != null)
	{
	    m_sslCredential = sslCredentials;
            // Install a default trust manager built from the credentials
            OracleX509TrustManagerInterface trustMgrs[] =
            new OracleX509TrustManagerInterface[1];
            OracleSSLDebug.debug("Setting default TrustManagers");
            // This replaces any trust managers set before, so custom ones must be set after the
            // credentials.
            trustMgrs[0] = new OracleX509TrustManager (m_sslCredential);
            setTrustManagers( trustMgrs );
	}
    }  
    public void setSSLProtocolVersion (int version) throws SSLException
    {
	// A rejected version throws and leaves the previous one in place.
	if (version == 0 || version == 100 ||
	    version == 101 || version == 2 ||
	    version == 768) 
	{
	    m_sslVersion = version;
	} 
	else 
	{
	    throw new SSLException ("SSL protocol version not supported");
	}
    }
    /**
     * Set TrustManagers to be used to determine whether to trust a 
     * peer certificate chain
     */
    public void setTrustManagers(OracleX509TrustManagerInterface[] trustManagerA)
    {
	// The caller's array is kept as given, so later changes to its elements are seen by this
	// factory.
	m_trustManagerA=trustManagerA;
    }
}
