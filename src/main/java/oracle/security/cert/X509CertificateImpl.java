/*
 * Parses DER bytes, or a slice of a byte array, into a platform X509Certificate through the X.509
 * CertificateFactory. Every accessor, validity check and signature check shown here hands the call
 * straight to that parsed certificate and returns its answer or exception unchanged. So the class
 * adds only construction from bytes; equality and hashing come from the inherited Certificate
 * methods, which read getEncoded.
 */
package oracle.security.cert;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 certificate read from its DER encoding; the platform's X.509 certificate factory parses
 * it. Two certificates are equal when their encodings are.
 */
public class X509CertificateImpl extends X509Certificate
{
  /**
   * Set once in the constructor, so an instance never changes which certificate it describes.
   */
  private final X509Certificate cert;

  public X509CertificateImpl(byte[] der) throws CertificateException
  {
    // Parses the whole array; a null array throws NullPointerException here, before the factory is
    // reached.
    this(der, 0, der.length);
  }

  public X509CertificateImpl(byte[] der, int offset, int length) throws CertificateException
  {
    // Only bytes from offset up to offset plus length are read, and the stream stops at the
    // array's end if length runs past it. Bytes that do not parse as a certificate throw
    // CertificateException from generateCertificate.
    cert = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(der, offset, length));
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
  {
    // Tests against the current time and signals failure by throwing, not by a return value.
    cert.checkValidity();
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
  {
    // Same test against the given date, so a check can be made for a past or future moment.
    cert.checkValidity(date);
  }

  public int getVersion() { return cert.getVersion(); }
  public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
  public Principal getIssuerDN() { return cert.getIssuerDN(); }
  public Principal getSubjectDN() { return cert.getSubjectDN(); }
  public Date getNotBefore() { return cert.getNotBefore(); }
  public Date getNotAfter() { return cert.getNotAfter(); }
  public byte[] getTBSCertificate() throws CertificateEncodingException { return cert.getTBSCertificate(); }
  public byte[] getSignature() { return cert.getSignature(); }
  public String getSigAlgName() { return cert.getSigAlgName(); }
  public String getSigAlgOID() { return cert.getSigAlgOID(); }
  public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
  public boolean[] getIssuerUniqueID() { return cert.getIssuerUniqueID(); }
  public boolean[] getSubjectUniqueID() { return cert.getSubjectUniqueID(); }
  public boolean[] getKeyUsage() { return cert.getKeyUsage(); }
  /**
   * Per X509Certificate, -1 when the certificate is not a CA, otherwise the path length limit,
   * with Integer.MAX_VALUE meaning no limit.
   */
  public int getBasicConstraints() { return cert.getBasicConstraints(); }
  public byte[] getEncoded() throws CertificateEncodingException { return cert.getEncoded(); }
  public PublicKey getPublicKey() { return cert.getPublicKey(); }
  public boolean hasUnsupportedCriticalExtension() { return cert.hasUnsupportedCriticalExtension(); }
  public Set<String> getCriticalExtensionOIDs() { return cert.getCriticalExtensionOIDs(); }
  public Set<String> getNonCriticalExtensionOIDs() { return cert.getNonCriticalExtensionOIDs(); }
  public byte[] getExtensionValue(String oid) { return cert.getExtensionValue(oid); }
  public String toString() { return cert.toString(); }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException
  {
    // Returns normally when the signature checks out under the key; any mismatch or missing
    // algorithm throws.
    cert.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
  {
    // As above, but the signature engine comes from the named provider.
    cert.verify(key, sigProvider);
  }
}
