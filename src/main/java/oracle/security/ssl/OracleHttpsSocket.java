package oracle.security.ssl;

import java.io.IOException;

/**
 * An SSL socket connected to an HTTPS proxy: its raw streams carry the CONNECT request before SSL
 * starts on the tunnel.
 */
class OracleHttpsSocket extends OracleSSLSocketImpl
{
  OracleHttpsSocket(String proxyHost, int proxyPort) throws IOException
  {
    // The proxy's host and port, not those of the final server.
    super(proxyHost, proxyPort);
  }
}
