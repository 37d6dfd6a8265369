/*
 * Decides whether a peer's X.509 chain is trusted by matching one of its certificates against a
 * set parsed once from the credential's trusted certificates. The constructor fills the trusted
 * array. checkClientTrusted walks the peer chain from the leaf upward, stops at the first
 * certificate equal to a trusted one, then checks each lower certificate's signature with the key
 * of the one above it. checkServerTrusted applies the same test, and getAcceptedIssuers returns a
 * copy of the trusted array.
 */
package oracle.security.ssl;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import oracle.security.cert.X509CertificateImpl;

class OracleX509TrustManager
  implements OracleX509TrustManagerInterface
{
  /**
   * Sized to the credential's trusted count, so its length can exceed the number of certificates
   * that actually parsed.
   */
  private X509Certificate m_trustedX509CertA[];

  OracleX509TrustManager(OracleSSLCredential certs)
  {
    m_trustedX509CertA = new X509Certificate[certs.getTrustedCertCount()];
    for(int i=0;i<m_trustedX509CertA.length;i++)
    {
      try
      {
        m_trustedX509CertA[i] = new X509CertificateImpl(certs.getTrustedCert(i));
      }
      catch(java.security.cert.CertificateException ce)
      {
        OracleSSLDebug.debug("Certificate #"+i+" is invalid");
      }
    }
  }

  public void checkClientTrusted(X509Certificate[] peerCertC)
    throws java.security.cert.CertificateException,
           java.security.cert.CertificateExpiredException,
           java.security.cert.CertificateNotYetValidException
  {
    boolean validCertificateFound = false;

    if(peerCertC==null)
    {
      throw new java.security.cert.CertificateException("Peer sent no certificates");
    }
    else
    {
      // An empty chain skips this loop and ends in the not-trusted exception. For a chain [leaf,
      // intermediate, root] with only root trusted, the match comes at i=2; then leaf is verified
      // with intermediate's key and intermediate with root's key. A failed signature clears the
      // flag, so the search goes on with the next i.
      for(int i=0;i<peerCertC.length && !validCertificateFound;i++)
      {
        OracleSSLDebug.debug("Peer Cert["+i+"] = "+peerCertC[i]);
        for(int m=0; m<m_trustedX509CertA.length && !validCertificateFound ;m++)
        {
          // entries that failed to parse are left null
          if(m_trustedX509CertA[m] != null && m_trustedX509CertA[m].equals(peerCertC[i]))
          {
            validCertificateFound = true;
          }
        }
        // each certificate below the trusted one must be signed by the next one in the chain
        for(int k=0; validCertificateFound && k<i; k++)
        {
          try
          {
            peerCertC[k].verify(peerCertC[k+1].getPublicKey());
          }
          catch(java.security.GeneralSecurityException e)
          {
            validCertificateFound = false;
          }
        }
      }
      if(!validCertificateFound)
      {
        OracleSSLDebug.debug("Peer is not trusted");
        throw new java.security.cert.CertificateException("Peer is not trusted");
      }
      else
      {
        OracleSSLDebug.debug("Checking Validity of Certificates");
        // Only the leaf's date range is checked against the current time, which throws the expired
        // or not-yet-valid exception.
        peerCertC[0].checkValidity();
        OracleSSLDebug.debug("Certificate Chain OK");
      }
    }
  }

  public void checkServerTrusted(X509Certificate[] peerCertC)
    throws java.security.cert.CertificateException,
           java.security.cert.CertificateExpiredException,
           java.security.cert.CertificateNotYetValidException
  {
    checkClientTrusted(peerCertC);
  }

  public X509Certificate[] getAcceptedIssuers()
  {
    // Cloning stops callers from replacing slots in this array; the certificates themselves are
    // shared, and null slots are kept.
    return m_trustedX509CertA.clone();
  }
}
