/*
 * Checks the Java half of the SSL library against PKCS#12 wallets that keytool makes once per
 * class in a shared temporary directory. The wallet "own" holds its own key and trusts the
 * certificates of "trusted" and "expired", while "signed" ends up with a certificate issued by
 * "trusted". Every test shares one credential loaded from own.p12, and the trust manager built on
 * it judges chains made from the exported certificates.
 */
package oracle.security.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Java side of the SSL library; nothing here loads the native library. */
class CredentialsAndTrustTest
{
  @TempDir static Path dir;
  static OracleSSLCredential credential;

  @BeforeAll
  static void makeWallets() throws Exception
  {
    Wallets.wallet(dir, "trusted");
    Wallets.wallet(dir, "stranger");
    // A start date two years back, with the one-year validity Wallets uses, leaves this
    // certificate already expired.
    Wallets.wallet(dir, "expired", "-startdate", "-2y");
    Wallets.wallet(dir, "own");
    Wallets.trust(dir, "own", "trusted");
    Wallets.trust(dir, "own", "expired");
    Wallets.wallet(dir, "signed");
    Wallets.keytool(dir, "-certreq", "-alias", "signed", "-keystore", "signed.p12", "-storepass", Wallets.PASS, "-file", "signed.csr");
    // The issued certificate overwrites signed.cer, so Wallets.cert later reads the one signed by
    // "trusted" rather than the self-signed export.
    Wallets.keytool(dir, "-gencert", "-alias", "trusted", "-keystore", "trusted.p12", "-storepass", Wallets.PASS,
                    "-infile", "signed.csr", "-outfile", "signed.cer");
    credential = new OracleSSLCredential();
    credential.setWallet(dir.resolve("own.p12").toString(), Wallets.PASS);
  }

  @Test
  void walletGivesTrustedCertificatesChainAndKey() throws Exception
  {
    assertEquals(2, credential.getTrustedCertCount());
    // The order of trusted entries is not fixed, so both sides become sets. ByteBuffer compares
    // contents, which raw byte arrays in a set would not.
    assertEquals(Set.of(ByteBuffer.wrap(Wallets.cert(dir, "trusted").getEncoded()),
                        ByteBuffer.wrap(Wallets.cert(dir, "expired").getEncoded())),
                 Set.of(ByteBuffer.wrap(credential.getTrustedCert(0)), ByteBuffer.wrap(credential.getTrustedCert(1))));
    assertEquals(1, credential.getCertChainCount());
    assertArrayEquals(Wallets.cert(dir, "own").getEncoded(), credential.getCertChainCert(0));
    // The key bytes must parse as a PKCS#8 RSA private key.
    assertNotNull(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(credential.getPrivateKey())));

    assertThrows(IOException.class, () -> new OracleSSLCredential().setWallet(dir.resolve("own.p12").toString(), "wrong"));
    assertThrows(IOException.class, () -> new OracleSSLCredential().setWallet(dir.resolve("none.p12").toString(), Wallets.PASS));
  }

  @Test
  void trustManagerTrustsChainsHoldingTrustedCertificate() throws Exception
  {
    OracleX509TrustManager tm = new OracleX509TrustManager(credential);
    X509Certificate trusted = Wallets.cert(dir, "trusted");
    X509Certificate stranger = Wallets.cert(dir, "stranger");
    tm.checkServerTrusted(new X509Certificate[] {trusted});
    // With the trusted certificate first, whatever follows it does not matter.
    tm.checkClientTrusted(new X509Certificate[] {trusted, stranger});
    // further up the chain, a trusted certificate vouches only for the certificates it signed
    tm.checkServerTrusted(new X509Certificate[] {Wallets.cert(dir, "signed"), trusted});
    // stranger was not issued by trusted, so the trusted certificate behind it does not vouch for
    // it.
    assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] {stranger, trusted}));

    CertificateException e = assertThrows(CertificateException.class,
        () -> tm.checkServerTrusted(new X509Certificate[] {stranger}));
    assertEquals("Peer is not trusted", e.getMessage());
    assertThrows(CertificateException.class, () -> tm.checkClientTrusted(null));
    // Being in the trusted set does not save an expired certificate; its validity still fails,
    // with the more specific exception.
    assertThrows(CertificateExpiredException.class,
        () -> tm.checkServerTrusted(new X509Certificate[] {Wallets.cert(dir, "expired")}));
  }

  @Test
  void factoriesAcceptOnlyKnownProtocolVersions() throws Exception
  {
    OracleSSLSocketFactoryImpl client = new OracleSSLSocketFactoryImpl();
    OracleSSLServerSocketFactoryImpl server = new OracleSSLServerSocketFactoryImpl();
    // Both factories accept these five values and read them back unchanged.
    for (int v : new int[] {0, 2, 100, 101, 768})
    {
      client.setSSLProtocolVersion(v);
      server.setSSLProtocolVersion(v);
      assertEquals(v, client.getSSLProtocolVersion());
      assertEquals(v, server.getSSLProtocolVersion());
    }
    for (int v : new int[] {1, 3, 769})
    {
      assertThrows(SSLException.class, () -> client.setSSLProtocolVersion(v));
      assertThrows(SSLException.class, () -> server.setSSLProtocolVersion(v));
    }
    // The refused values leave the last accepted one, 768, in place.
    assertEquals(768, client.getSSLProtocolVersion());
    assertEquals(768, server.getSSLProtocolVersion());
  }
}
