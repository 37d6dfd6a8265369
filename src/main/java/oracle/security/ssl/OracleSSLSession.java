/*
 * Reports an SSL session held as a native context byte array, which setSSLSessionContext installs
 * after the handshake. The cipher suite, protocol and peer certificates are not stored in Java;
 * each call queries the native context again. Peer certificates are fetched one at a time by a
 * 1-based number and parsed into X509CertificateImpl objects. They are also offered in the older
 * javax.security.cert types through the PeerCert adapter. Creation and access times, session
 * values, host, port and local identity are not tracked and return fixed values.
 */
package oracle.security.ssl;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import oracle.security.cert.X509CertificateImpl;

public class OracleSSLSession implements SSLSession {

private byte[] id;
/**
 * Null until setSSLSessionContext is called; isValid reports only whether it has been set.
 */
private byte []m_session_ctx = null;
private String [] names = null;
/**
 * Rebuilt from the native context on every getter call rather than read once and kept.
 */
private X509CertificateImpl [] m_peerCertChain = null;
private byte[][] m_peerRawCertChain = null;

    public String getCipherSuite() {
	return getNegotiatedCipherSuite(m_session_ctx);
    }
    public long getCreationTime() 
    {
	return 0;
    }
    public byte[] getId() 
    {
	return id;
    }
    public long getLastAccessedTime() 
    {
	return 0;
    }

    private native String getNegotiatedCipherSuite(byte[] session_ctx);

    public String getNegotiatedProtocolVersion() 
    {
	return getNegotiatedVer(m_session_ctx);
    }

    private native String getNegotiatedVer(byte[] session_ctx);

    private native int getNumOfPeerCerts(byte[] session_ctx);

    private native byte[] getPeerCertChain(byte[] session_ctx, int certNumber)
	throws CertificateException;

    /**
     * A parse or fetch failure becomes SSLPeerUnverifiedException, the type SSLSession callers
     * expect.
     */
    public X509Certificate[] getPeerX509CertificateChain()
	throws SSLPeerUnverifiedException 
    {
	try
	{
	    getX509PeerCerts();
	}
	catch(CertificateException ce)
	{
	    throw new SSLPeerUnverifiedException("Failed to retrive peer cert chain");
	}
	return m_peerCertChain;
    }

    public String getPeerHost() 
    {
	return null;
    }
    public byte [][] getPeerRawCertificateChain()
	throws SSLPeerUnverifiedException 
    {
	try
	{
	    getRawPeerCerts();
	}
	catch(CertificateException ce)
	{
	    throw new SSLPeerUnverifiedException("Failed to retrive peer cert chain");
	}
	if (m_peerRawCertChain != null)
	    return m_peerRawCertChain;

	// this should never be reached...
	throw new SSLPeerUnverifiedException("Can not retrive peer cert chain");
    }
    
    private void getRawPeerCerts() throws CertificateException 
    {
	int numOfPeerCerts = getNumOfPeerCerts(m_session_ctx);
	m_peerRawCertChain = new byte[numOfPeerCerts][];
	// Native certificate numbers start at 1: with three certificates, numbers 1, 2 and 3 fill
	// slots 0, 1 and 2.
	for (int i=1; i<=numOfPeerCerts; i++)
	{
	    if (m_session_ctx == null)
	    {
		throw new CertificateException();
	    }    

	    m_peerRawCertChain[i-1] = getPeerCertChain(m_session_ctx, i);
	}
    }
    public SSLSessionContext getSessionContext() 
    {
    	return null;
    }
    public Object getValue(String s) 
    {
	return null;
    }
    public String[] getValueNames() 
    {
	return names;
    }

    private void getX509PeerCerts() throws CertificateException 
    {
	int numOfPeerCerts = getNumOfPeerCerts(m_session_ctx);
	m_peerCertChain = new X509CertificateImpl[numOfPeerCerts];
	// Each certificate is parsed from its whole byte array, offset 0 through its full length.
	for (int i=1; i<=numOfPeerCerts; i++)
	{
	    byte[] certBytes = null;
	    if (m_session_ctx != null)
		certBytes = getPeerCertChain(m_session_ctx, i);
	    m_peerCertChain[i-1] = new X509CertificateImpl
		    (certBytes, 0, certBytes.length);
	}
    }

    public void invalidate() 
    {
    }
    public void putValue(String s, Object o) 
    {
    }
    public void removeValue(String s) 
    {
    }
    public void setSSLSessionContext(byte [] ctx) 
    {
	m_session_ctx = ctx;
    }

    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException
    {
	// The X509Certificate array is returned as a Certificate array through array covariance, with
	// no copying.
	return getPeerX509CertificateChain();
    }

    /**
     * The same chain as getPeerX509CertificateChain, in the older javax.security.cert types.
     */
    public javax.security.cert.X509Certificate[] getPeerCertificateChain()
	throws SSLPeerUnverifiedException
    {
	// A new array of wrappers, one per certificate in the same order, each delegating to the
	// parsed certificate.
	X509Certificate[] chain = getPeerX509CertificateChain();
	javax.security.cert.X509Certificate[] certs =
	    new javax.security.cert.X509Certificate[chain.length];
	for (int i = 0; i < chain.length; i++)
	    certs[i] = new PeerCert(chain[i]);
	return certs;
    }

    /**
     * A certificate in the older javax.security.cert type, answering from the certificate it holds
     * (that type's own getInstance finds no parser in Java 17).
     */
    private static class PeerCert extends javax.security.cert.X509Certificate
    {
	/**
	 * Every method below answers from this certificate, translating exceptions to the older types.
	 */
	private final X509Certificate cert;

	PeerCert(X509Certificate cert)
	{
	    this.cert = cert;
	}

	public void checkValidity() throws javax.security.cert.CertificateExpiredException,
	    javax.security.cert.CertificateNotYetValidException
	{
	    // Checks against the current time.
	    checkValidity(new java.util.Date());
	}
	public void checkValidity(java.util.Date date) throws javax.security.cert.CertificateExpiredException,
	    javax.security.cert.CertificateNotYetValidException
	{
	    try
	    {
		cert.checkValidity(date);
	    }
	    catch (java.security.cert.CertificateExpiredException e)
	    {
		throw new javax.security.cert.CertificateExpiredException(e.getMessage());
	    }
	    catch (java.security.cert.CertificateNotYetValidException e)
	    {
		throw new javax.security.cert.CertificateNotYetValidException(e.getMessage());
	    }
	}
	/**
	 * The two APIs number versions differently: a v3 certificate gives 3 from java.security and 2
	 * in javax.security.cert.
	 */
	public int getVersion() { return cert.getVersion() - 1; }
	public java.math.BigInteger getSerialNumber() { return cert.getSerialNumber(); }
	public Principal getIssuerDN() { return cert.getIssuerDN(); }
	public Principal getSubjectDN() { return cert.getSubjectDN(); }
	public java.util.Date getNotBefore() { return cert.getNotBefore(); }
	public java.util.Date getNotAfter() { return cert.getNotAfter(); }
	public String getSigAlgName() { return cert.getSigAlgName(); }
	public String getSigAlgOID() { return cert.getSigAlgOID(); }
	public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
	public java.security.PublicKey getPublicKey() { return cert.getPublicKey(); }
	public String toString() { return cert.toString(); }

	public byte[] getEncoded() throws javax.security.cert.CertificateEncodingException
	{
	    try
	    {
		return cert.getEncoded();
	    }
	    catch (java.security.cert.CertificateEncodingException e)
	    {
		throw new javax.security.cert.CertificateEncodingException(e.getMessage());
	    }
	}
	public void verify(java.security.PublicKey key) throws javax.security.cert.CertificateException
	{
	    // A null provider makes the second overload use cert.verify(key) with the default
	    // provider.
	    verify(key, null);
	}
	public void verify(java.security.PublicKey key, String sigProvider)
	    throws javax.security.cert.CertificateException
	{
	    try
	    {
		if (sigProvider == null)
		    cert.verify(key);
		else
		    cert.verify(key, sigProvider);
	    }
	    catch (java.security.GeneralSecurityException e)
	    {
		// Any security failure, such as a bad signature or an unknown algorithm, becomes one
		// CertificateException with the same message.
		throw new javax.security.cert.CertificateException(e.getMessage());
	    }
	}
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException
    {
	X509Certificate[] chain = getPeerX509CertificateChain();
	// An empty chain is reported as unverified rather than failing on chain[0].
	if (chain.length == 0)
	    throw new SSLPeerUnverifiedException("Peer sent no certificates");
	// The principal is the subject of the first certificate in the chain.
	return chain[0].getSubjectX500Principal();
    }

    /**
     * The local certificates, local principal and peer port are not held by the session.
     */
    public Certificate[] getLocalCertificates()
    {
	return null;
    }
    public Principal getLocalPrincipal()
    {
	return null;
    }
    public int getPeerPort()
    {
	return -1;
    }
    public String getProtocol()
    {
	return getNegotiatedProtocolVersion();
    }
    public boolean isValid()
    {
	// invalidate does nothing, so a session that has a context stays valid.
	return m_session_ctx != null;
    }

    /**
     * The largest SSL record: 16384 bytes of data, and up to 2048 more for padding, MAC and header.
     */
    public int getPacketBufferSize()
    {
	// Adds up to 18437 bytes.
	return 16384 + 2048 + 5;
    }
    public int getApplicationBufferSize()
    {
	return 16384;
    }
}
