/*
 * Declares the trust checks an SSL layer runs on a peer's chain, for either side of a connection,
 * plus the accepted issuers; a chain is rejected by throwing CertificateException or its expired
 * and not-yet-valid subtypes.
 */
package oracle.security.ssl;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 *  Trust checks on the peer's X.509 certificate chain of an SSL session.
 */

public interface OracleX509TrustManagerInterface
{
  public void checkClientTrusted(X509Certificate[] certChain)
    throws CertificateException,
           CertificateExpiredException,
           CertificateNotYetValidException;

  public void checkServerTrusted(X509Certificate[] certChain)
    throws CertificateException,
           CertificateExpiredException,
           CertificateNotYetValidException;

  public X509Certificate[] getAcceptedIssuers();
}
