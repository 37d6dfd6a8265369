package oracle.security.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The credentials of one side of an SSL connection, read from a wallet (a PKCS#12 file): its
 * certificate entries are the trusted certificates; its key entry gives the certificate chain, own
 * certificate first, and the private key as PKCS#8 DER.
 */
public class OracleSSLCredential
{
  private Vector m_trustedCerts = new Vector();
  private Vector m_certChain = new Vector();
  private byte[] m_privateKey = null;
  private String m_pvtKeyPassword = null;

  public OracleSSLCredential()
  {
  }

  /**
   * Reads the wallet; a missing file, a wrong password or an unreadable entry throws IOException.
   */
  public void setWallet(String wallet, String password) throws IOException
  {
    // The file is closed on every path, including a failed load.
    try (InputStream in = new FileInputStream(wallet))
    {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      // A wrong password makes load throw IOException. A null password throws NullPointerException
      // before the file is read.
      ks.load(in, password.toCharArray());
      for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements(); )
      {
        String alias = (String) aliases.nextElement();
        if (ks.isCertificateEntry(alias))
          m_trustedCerts.addElement(ks.getCertificate(alias).getEncoded());
        else if (ks.isKeyEntry(alias))
        {
          // The key is read with the wallet's own password.
          Key key = ks.getKey(alias, password.toCharArray());
          m_privateKey = key.getEncoded();
          m_pvtKeyPassword = password;
          // With several key entries or several calls, the last key entry read wins, and its chain
          // replaces the earlier one.
          m_certChain.clear();
          for (Certificate c : ks.getCertificateChain(alias))
            m_certChain.addElement(c.getEncoded());
        }
      }
    }
    catch (GeneralSecurityException e)
    {
      // Security failures become IOException with the cause kept, so callers handle a single type.
      throw new IOException("Cannot read wallet " + wallet + ": " + e, e);
    }
  }

  public int getTrustedCertCount()
  {
    return m_trustedCerts.size();
  }

  public byte[] getTrustedCert(int i)
  {
    // An index out of range throws ArrayIndexOutOfBoundsException.
    return (byte[]) m_trustedCerts.elementAt(i);
  }

  public int getCertChainCount()
  {
    return m_certChain.size();
  }

  public byte[] getCertChainCert(int i)
  {
    // Index 0 is this side's own certificate. The issuers follow in chain order.
    return (byte[]) m_certChain.elementAt(i);
  }

  public byte[] getPrivateKey()
  {
    // Null until a wallet with a key entry has been read.
    return m_privateKey;
  }

  public String getPvtKeyPassword()
  {
    return m_pvtKeyPassword;
  }
}
