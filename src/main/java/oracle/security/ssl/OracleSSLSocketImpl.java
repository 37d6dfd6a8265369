/*
 * Provides an SSL socket whose handshake, encryption and cipher and credential setup are done by
 * native methods, all of them working on one opaque context held in ssl_context. Each socket takes
 * a number from OracleSSLSocketTable and registers itself under it, so the table's static read and
 * write can reach the socket's raw transport streams by that number. The transport is either this
 * socket itself (through super) or a wrapped socket kept in m_socket. The context is reference
 * counted with acquireSSLContext and releaseSSLContext, so close frees it only after reads and
 * writes in progress have let go. startHandshake reads the protocol version, credentials and trust
 * managers from the factory, so setSSLSocketFactory must be called before it.
 */
package oracle.security.ssl;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import oracle.security.cert.X509CertificateImpl;

class OracleSSLSocketImpl extends SSLSocket implements OracleSSLSocket {
  /**
   * Set by setSSLSocketFactory; startHandshake dereferences it, so it must be set first.
   */
  private OracleSSLSocketFactoryImpl m_factoryImpl = null;

  private OracleSSLSession           m_session     = new OracleSSLSession();
  protected Vector                   m_listeners   = new Vector();

  /**
   * The transport carrying the encrypted bytes: this socket when a host constructor opened it,
   * otherwise the wrapped socket.
   */
  private Socket                     m_socket      = null;
  /**
   * Raw transport streams, taken from m_socket (or super) lazily by whichever getter runs first
   * and reused after that.
   */
  private InputStream                m_istream     = null;
  private OutputStream               m_ostream     = null;

  private boolean m_isClientAuthReqd = false;
  protected boolean m_clientmode     = true;

  /**
   * Decides whether close also closes the transport; the plain wrapping constructor clears it and
   * the four-argument one copies autoclose.
   */
  private boolean m_isSocketOpenedByUs = true;

  /**
   * Key of this socket in the shared table; set back to -1 when close removes the entry, which
   * turns later calls to close into no-ops.
   */
  private int fd = -1;

  private OracleSSLSocketInputStream sslInStream;
  private OracleSSLSocketOutputStream sslOutStream; 

  /**
   * Filled by startHandshake and read by checkTrustedCertChain.
   */
  private OracleX509TrustManagerInterface[] m_trustManagerA = null;
  
  private OracleSSLSocketTable _table = new OracleSSLSocketTable();
  
  /**
   * isClosed and iSSLContextCount together decide when releaseSSLContext may free the context:
   * once closed and the count is back to zero.
   */
  private boolean isClosed = false;
  private int iSSLContextCount = 0;

  /**
   * Status codes returned by checkTrustedCertChain, with SSLNoErr meaning the chain was accepted.
   */
  final int SSLBadParameterErr = -6981;
  final int X509CertChainInvalidErr = -6986;
  final int X509CertExpiredErr = -6985;
  final int SSLNoErr = 0;
  final int SSLUnknownErr = -6997;
  
  
  /**
   * Certificate lists grown by addCertList, whose result replaces the previous list on each call.
   */
  protected byte[][] trustedCert_ctx;
  protected byte[][] certChain_ctx;

  /**
   * Opaque native context passed to every native method; null after freeSSLContext.
   */
  protected byte[] ssl_context;

  static {
    // The native library is loaded here only when oracle.server.version is not set.
    if(System.getProperty("oracle.server.version") == null){ 
      System.loadLibrary("njssl9");
    }
  }

  /**
   * Creates no context, so ssl_context stays null and acquireSSLContext returns null until
   * initSSLContext is called.
   */
  OracleSSLSocketImpl() throws IOException, UnknownHostException {
    m_socket = this;

    // The number is taken before initSSLContext because initSSLContext hands fd to the native
    // side.
    fd = _table.getFd();
    _table.setSocketInstance(fd, this);
  }

  OracleSSLSocketImpl(String host, int port) throws IOException {
    super(host, port);

    fd = _table.getFd();
    // The host is resolved to raw address bytes, four for IPv4 or sixteen for IPv6, for the native
    // context.
    initSSLContext(InetAddress.getByName(host).getAddress(), port, this);
    _table.setSocketInstance(fd, this);
    // The session is given the context only after initSSLContext has run.
    m_session.setSSLSessionContext(ssl_context);

    m_socket = this;
  }

  protected OracleSSLSocketImpl(String host, int port, InetAddress clientAddress,
                                int clientPort) throws IOException, UnknownHostException {
    super(host, port, clientAddress, clientPort);
    fd = _table.getFd();
    initSSLContext(InetAddress.getByName(host).getAddress(), port, this);
    _table.setSocketInstance(fd, this);
    m_session.setSSLSessionContext(ssl_context);


    m_socket = this;
  }

  OracleSSLSocketImpl(InetAddress host, int port) throws IOException {
    super(host, port);
    fd = _table.getFd();
    
    initSSLContext(host.getAddress(), port, this);
    _table.setSocketInstance(fd, this);
    m_session.setSSLSessionContext(ssl_context);

    m_socket = this;
  }

  protected OracleSSLSocketImpl(InetAddress host, int port, InetAddress clientAddress,
                                int clientPort) throws IOException, UnknownHostException {
    super(host, port, clientAddress, clientPort);
    fd = _table.getFd();

    initSSLContext(host.getAddress(), port, this);
    _table.setSocketInstance(fd, this);
    m_session.setSSLSessionContext(ssl_context);

    m_socket = this;
  }

  /**
   * Wraps an existing connection; when the socket is null no context is set up, and the wrapped
   * socket is never closed by close.
   */
  OracleSSLSocketImpl(Socket socket) throws IOException, UnknownHostException {
    m_socket = socket;
    m_isSocketOpenedByUs = false;

 
    fd = _table.getFd();
    if (m_socket != null) {
        initSSLContext((m_socket.getInetAddress()).getAddress(), m_socket.getPort(), this);
    }
    _table.setSocketInstance(fd, this);
    m_session.setSSLSessionContext(ssl_context);

  }

  /**
   * Host and port are given by the caller rather than read from the wrapped socket.
   */
  protected OracleSSLSocketImpl(Socket socket, String host, int port, boolean autoclose)
      throws IOException, UnknownHostException {
    m_socket = socket;
    m_isSocketOpenedByUs = autoclose;

    fd = _table.getFd();
    initSSLContext(InetAddress.getByName(host).getAddress(), port, this);
    _table.setSocketInstance(fd, this);
    m_session.setSSLSessionContext(ssl_context);
  }

  /**
   * Closes the raw transport stream, fetching it first if no getter has yet; closing a Java
   * socket's stream also closes that socket.
   */
  public void closeInputStream() throws IOException {
    if (m_istream == null){
       if (m_socket == this) {
          m_istream = super.getInputStream();
       } else {
          m_istream = m_socket.getInputStream();
       }
    }
    m_istream.close();
  
  }

  public void closeOutputStream() throws IOException {
    if(m_ostream == null){
       if (m_socket == this) {
          m_ostream = super.getOutputStream();
        }else{
          m_ostream = m_socket.getOutputStream(); 
        }
    }
    m_ostream.close();
  }
 
  /**
   * Returns null once closed or before a context exists; each non-null result must be paired with
   * one releaseSSLContext.
   */
  final synchronized byte[] acquireSSLContext()
  {
    if(isClosed || ssl_context == null)
      return null;
    iSSLContextCount++;
    return ssl_context;
  }

  private native byte[][] addCertList(byte[] sslContext, byte[][] certList,
                                      byte[] cert);

  public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
    m_listeners.addElement(listener);
  }

  /**
   * Turns the received chain into certificates in reverse order, then runs every trust manager,
   * stopping at the first failure.
   */
  int checkTrustedCertChain(byte[][] certChain) {
    try {
      OracleSSLDebug.debug("Building cert chain from " + certChain.length + " certs");
      X509Certificate[] chain = new X509Certificate[certChain.length];
      // Reverses the order: with three certificates, certChain[0] goes to chain[2] and
      // certChain[2] to chain[0].
      for (int i = certChain.length - 1, j = 0; j < certChain.length; i--, j++) {
        try {
          chain[i] = new X509CertificateImpl(certChain[j]);
          OracleSSLDebug.debug("cert[" + i + "] is " + chain[i]);
        } catch (CertificateException x) {
          OracleSSLDebug.debug("Certificate #" + j + " is invalid");
          return SSLBadParameterErr;
        }
      }

      // If startHandshake has not set m_trustManagerA, reading its length throws, and the
      // Throwable handler returns SSLUnknownErr.
      for (int i = 0; i < m_trustManagerA.length; i++) {
        if (!(m_trustManagerA[i] instanceof OracleX509TrustManagerInterface)) {
          OracleSSLDebug.debug("TrustManager #" + i + " is of an unsupported type");
          return SSLBadParameterErr;
        }

        try {
          // In client mode the peer is a server, so the server check applies.
          if (getUseClientMode()) {
            OracleSSLDebug.debug("checkServerTrusted called");
            m_trustManagerA[i].checkServerTrusted(chain);
          } else
            m_trustManagerA[i].checkClientTrusted(chain);
        } catch (CertificateExpiredException x) {
          OracleSSLDebug.debug("Caught " + x);
          return X509CertExpiredErr;
        } catch (CertificateNotYetValidException x) {
          OracleSSLDebug.debug("Caught " + x);
          return X509CertExpiredErr;
        } catch (CertificateException x) {
          OracleSSLDebug.debug("Caught " + x);
          return X509CertChainInvalidErr;
        }
      }
    } catch (Throwable e) {
      OracleSSLDebug.debug("Caught " + e);
      return SSLUnknownErr;
    }
    OracleSSLDebug.debug("Certificate chain is OK");
    return SSLNoErr;
  }

  public synchronized void close() throws IOException {
    if (fd >= 0) {
      // Taking a reference before setting isClosed keeps the context alive through this method;
      // with one read in progress the count goes 1, 2, then 1, and the reader's release frees it.
      byte[] ssl_ctx_pointer = acquireSSLContext();
      isClosed = true;
      OracleSSLDebug.debug("SSLSocketImpl close Thread:" + Thread.currentThread());
      if (m_isSocketOpenedByUs) {
        if (m_socket == this) {
          super.close();
        } else {
          m_socket.close();
        }
      }
      // remove the entry only when OracleSSLSocketTable has pertinent info
      // for this OracleSSLSocketImpl and fd
      if (OracleSSLSocketTable.getSocketInstance(fd) == this) {
        _table.removeSocketInstance(fd);
        OracleSSLDebug.debug("In close removing fd " + fd + "Thread " + Thread.currentThread());
        fd = -1;
      }
      // Releases only if the acquire succeeded, so the count stays balanced.
      if(ssl_ctx_pointer != null)
          releaseSSLContext();
    }
  }

  /**
   * Copies each requested suite after checking it against the supported list, throwing with the
   * name of the first unknown one; an empty array gives an empty result and duplicates are kept.
   */
  static String[] enabledCipherSuites(String[] cipherSuites) throws IllegalArgumentException {
    String[] supportedCipherSuites = OracleSSLCipherSuite.getSupportedCipherSuites();
    String[] enabledCipherSuites = new String[cipherSuites.length];
    for (int i = 0; i < cipherSuites.length; i++) {
      int j = 0;
      for (; j < supportedCipherSuites.length; j++) {
        if (cipherSuites[i].equals(supportedCipherSuites[j])) {
          break;
        }
      }
      if (j == supportedCipherSuites.length) {
        throw new IllegalArgumentException(cipherSuites[i]);
      }
      enabledCipherSuites[i] = cipherSuites[i];
    }
    return enabledCipherSuites;
  }

  /**
   * Relies on close being a no-op once fd is -1.
   */
  public void finalize() throws IOException {
    close();
  }

  private native void freeSSLContext(byte[] sslContext) throws SSLException;

  public String[] getDefaultCipherSuites() {
    return OracleSSLCipherSuite.getSupportedCipherSuites();
  }

  /**
   * Session creation is always reported as off, and setEnableSessionCreation ignores its argument.
   */
  public boolean getEnableSessionCreation() {
    return false;
  }

  /**
   * The protocols that the native library negotiates; which of them a socket uses is chosen with
   * the factory's setSSLProtocolVersion, so setEnabledProtocols is ignored.
   */
  static final String[] PROTOCOLS = {"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};

  public String[] getSupportedProtocols() {
    // A copy is returned so callers cannot change the shared array.
    return PROTOCOLS.clone();
  }

  public String[] getEnabledProtocols() {
    return PROTOCOLS.clone();
  }

  public void setEnabledProtocols(String[] protocols) {}

  /**
   * Client authentication is either needed or not asked for: wanting it is not offered.
   */
  public boolean getWantClientAuth() {
    return false;
  }

  public void setWantClientAuth(boolean want) {}

  public String[] getEnabledCipherSuites() {
    // Read from the native context rather than kept in Java.
    return getEnabledCipherSuites(ssl_context);
  }

  private native String[] getEnabledCipherSuites(byte[] sslContext);

  public FileDescriptor getInputFD() throws IOException {
     // Also fetches the raw input stream if no getter has yet.
     if(m_istream == null){   
        if (m_socket == this) {
          m_istream = super.getInputStream();
        } else {
          m_istream = m_socket.getInputStream();
        }
     }
    // Java's socket streams are no file streams. The SSL streams read and write through the
    // native library, so a descriptor of their own serves their file stream base.
    return m_istream instanceof FileInputStream ? ((FileInputStream)m_istream).getFD() : new FileDescriptor();
  }

  /**
   * One SSL stream per socket, made on first call; the lock makes concurrent first calls share it.
   */
  public synchronized InputStream getInputStream() throws IOException {
      if (sslInStream == null)
          sslInStream = new OracleSSLSocketInputStream(this);
    return sslInStream;
  }

  public boolean getNeedClientAuth() {
    return m_isClientAuthReqd;
  }

  public FileDescriptor getOutputFD() throws IOException {
      if(m_ostream == null){
       if (m_socket == this) {
         m_ostream = super.getOutputStream();
       }else{
         m_ostream = m_socket.getOutputStream(); 
       }
      }
    return m_ostream instanceof FileOutputStream ? ((FileOutputStream)m_ostream).getFD() : new FileDescriptor();
  } 
  
  
  public synchronized OutputStream getOutputStream() throws IOException {     
      if (sslOutStream == null)
          sslOutStream = new OracleSSLSocketOutputStream(this);
    return sslOutStream;
  }

  /**
   * The unencrypted transport streams, which OracleSSLSocketTable reads and writes on behalf of
   * the socket's number.
   */
  public InputStream getRawInputStream() throws IOException {
     if(m_istream == null){
        if (m_socket == this) {
          m_istream = super.getInputStream();
        } else {
          m_istream = m_socket.getInputStream();
        }
    }
    return m_istream;
  }
  
  public OutputStream getRawOutputStream() throws IOException {
    if(m_ostream == null){   
       if (m_socket == this) {
          m_ostream = super.getOutputStream();
       }else{
          m_ostream = m_socket.getOutputStream(); 
       }
    }
    return m_ostream;
  }
  
  
  protected synchronized byte[] getSSLContext() {
    return ssl_context;
  }

  public SSLSession getSession() {
    return m_session;
  }

  /**
   * Timeouts go to whichever socket is the transport.
   */
  public synchronized int getSoTimeout() throws SocketException {
    if (m_socket == this)
      return super.getSoTimeout();
    else return m_socket.getSoTimeout();
  }

  public String[] getSupportedCipherSuites() {
    return OracleSSLCipherSuite.getSupportedCipherSuites();
  }

  public boolean getUseClientMode() {
    return m_clientmode;
  }

  /**
   * Passes fd along so the native context is tied to this socket's table number.
   */
  public void initSSLContext(byte[] inet_address, int port, Object socketImpl) {
      initSSLContextNative(inet_address, port, socketImpl, fd);
  }

  public native void initSSLContextNative(byte[] inet_address, int port, Object socketImpl,
                                          int fd);

  public static boolean isSSLLibDomestic() {
    return nativeIsDomesticLib();
  }

  private static native boolean nativeIsDomesticLib();

  /**
   * Frees the context only when the last user releases it after close; a failure to free is
   * ignored and leaves ssl_context set.
   */
  final synchronized void releaseSSLContext()
  {
    iSSLContextCount--;
    if(iSSLContextCount == 0 && isClosed && ssl_context != null)
    {
      try {
        OracleSSLDebug.debug("Deleting ssl_context");
        freeSSLContext(ssl_context);
        ssl_context = null;
      }
      catch (IOException x) {}
    }
  }

  public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    m_listeners.removeElement(listener);
  }

  private native void setAuthOption(int option) throws SSLException;

  private native void setCertificate(byte[] sslContext, byte[][] certChain, int first,
                                     int ncerts) throws SSLException;

  private native void setCheckTrustPoints(byte[] sslContext, boolean check);

  private native void setCipherList(byte[] sslContext, byte[][] cipherList);

  void setDHParam() throws SSLException {
    setDHParam(ssl_context);
  }

  private native void setDHParam(byte[] sslContext) throws SSLException;

  public void setEnableSessionCreation(boolean value) {}

  public void setEnabledCipherSuites(String[] cipherSuites) {
    // Validation throws IllegalArgumentException before the native list is touched; names become
    // bytes in the platform's default charset.
    String[] enabledCipherSuites = enabledCipherSuites(cipherSuites);
    byte[][] cipher_list = new byte[enabledCipherSuites.length][64];
    for (int i = 0; i < enabledCipherSuites.length; i++) {
      cipher_list[i] = enabledCipherSuites[i].getBytes();
    }
    setCipherList(ssl_context, cipher_list);
  }

  /**
   * Kept in Java for getNeedClientAuth and also set in the native context.
   */
  public void setNeedClientAuth(boolean tf) {
    m_isClientAuthReqd = tf;
    setNeedClientAuth(ssl_context, tf);
  }

  private native void setNeedClientAuth(byte[] sslContext, boolean need);

  private native void setPrivateKey(byte[] sslContext, byte[] privateKey, String password)
         throws SSLException;

  /**
   * Loads trusted certificates, then the own chain and its private key, into the native context;
   * the lists are appended to, not reset, so a second call adds to the first.
   */
  void setSSLCredentials(OracleSSLCredential cred) throws SSLException {
    int ncerts = 0;

    byte[] certChain_ptr = null;

    int trustedCertCount = cred.getTrustedCertCount();
    for (int i = 0; i < trustedCertCount; i++) {
      byte[] trustedCert_ptr = cred.getTrustedCert(i);
      trustedCert_ctx = addCertList(ssl_context, trustedCert_ctx, trustedCert_ptr);
    }
    // With no trusted certificates, trust-point checking is turned off and DH parameters are set
    // instead.
    if (trustedCertCount > 0)
      setTrustpoints(ssl_context, trustedCert_ctx);
    else {
      setCheckTrustPoints(ssl_context, false);
      setDHParam();
    }
    int certChainCount = cred.getCertChainCount();
    if (certChainCount > 0) {
      for (int i = 0; i < certChainCount; i++) {
        certChain_ptr = cred.getCertChainCert(i);
        certChain_ctx = addCertList(ssl_context, certChain_ctx, certChain_ptr);
      }
      int first = 0;
      // One certificate gives ncerts 0, while two or more give 1; first is always 0.
      if (certChainCount == 1)
        ncerts = 0;
      else {
        ncerts = 1;
      }
      setCertificate(ssl_context, certChain_ctx, first, ncerts);

      // A private key is loaded only when a certificate chain was given.
      byte[] privateKey = cred.getPrivateKey();
      String pvtKeyPwd = cred.getPvtKeyPassword();
      setPrivateKey(ssl_context, privateKey, pvtKeyPwd);
    }
  }

  void setSSLProtocolVersion(int requestedVersion) {
    setSSLProtocolVersion(ssl_context, requestedVersion);
  }

  public native void setSSLProtocolVersion(byte[] sslContext, int requestedVersion);

  public void setSSLSessionContext() {
    m_session.setSSLSessionContext(ssl_context);
  }

  void setSSLSocketFactory(OracleSSLSocketFactoryImpl factory) {
    m_factoryImpl = factory;
  }

  public synchronized void setSoTimeout(int timeout) throws SocketException {
    if (m_socket == this)
      super.setSoTimeout(timeout);
    else
      m_socket.setSoTimeout(timeout);
  }

  private native void setTrustpoints(byte[] sslContext, byte[][] trustedCerts)
         throws SSLException;

  public void setUseClientMode(boolean mode) {
    // Only a switch to server mode is acted on; passing true leaves the mode as it is.
    if (!mode) {
      setUseServerMode(ssl_context);
      m_clientmode = mode;
    }
  }

  private native void setUseServerMode(byte[] sslContext);

  private native int sslDataAvailable(byte[] sslContext);

  protected int sslInputStreamAvailable() throws IOException {
    if(m_istream == null){
       if (m_socket == this) {
          m_istream = super.getInputStream();
       } else { 
          m_istream = m_socket.getInputStream();
       }
    }
    // Sums the bytes the native layer already holds and those still waiting on the raw stream: 5
    // pending plus 100 raw gives 105.
    return sslDataAvailable(ssl_context) + m_istream.available();
  }

  public void startHandshake() throws IOException {
    try {
      // Order: protocol version, credentials or DH parameters, trust managers, then the native
      // handshake.
      setSSLProtocolVersion(m_factoryImpl.getSSLProtocolVersion());

      OracleSSLCredential creds = m_factoryImpl.getSSLCredentials();
 
      m_trustManagerA = m_factoryImpl.getTrustManagers();
      
      if (creds != null)
        setSSLCredentials(creds);
      else {
        setDHParam();
      }

      startHandshake(ssl_context);
    } catch (Exception e) {
      // Any failure closes the socket and rethrows as an IOException holding only the text of the
      // original.
      close();
      throw new IOException(e.toString());
    }
  }
  
  private native void startHandshake(byte[] sslContext) throws SSLException;
}
