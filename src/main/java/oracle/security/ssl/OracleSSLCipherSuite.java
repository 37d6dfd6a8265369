package oracle.security.ssl;

/**
 * The cipher suites that the native SSL library offers, named SSL_..., for example
 * SSL_RSA_WITH_AES_128_CBC_SHA.
 */
public final class OracleSSLCipherSuite
{
  private static String[] supported;

  /**
   * The suites that a new SSL context enables, which are all that the library offers.
   */
  public static synchronized String[] getSupportedCipherSuites()
  {
    // Computed once under the class lock. A failure caches nothing, so the next call tries again.
    if (supported == null)
    {
      try
      {
        OracleSSLSocketImpl socket = new OracleSSLSocketImpl();
        socket.initSSLContext(null, 0, socket);
        supported = socket.getEnabledCipherSuites();
        socket.close();
      }
      catch (java.io.IOException e)
      {
        // An empty list on failure, never null.
        return new String[0];
      }
    }
    // A copy, so no caller can change the cached list.
    return supported.clone();
  }

  public static boolean isSSLLibDomestic()
  {
    return OracleSSLSocketImpl.isSSLLibDomestic();
  }
}
