package oracle.security.ssl;

/**
 * Debug output of the SSL library, written only when the system property oracle.security.ssl.debug
 * is true.
 */
final class OracleSSLDebug
{
  /**
   * Read once when the class loads. Setting the property later changes nothing.
   */
  private static final boolean ON = Boolean.getBoolean("oracle.security.ssl.debug");

  static void debug(String msg)
  {
    if (ON)
      System.err.println("OracleSSL: " + msg);
  }
}
