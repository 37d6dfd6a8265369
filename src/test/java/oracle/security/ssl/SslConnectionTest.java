/*
 * Runs real SSL connections over the loopback address between the client and server socket
 * factories, with the native library doing the handshakes. A one-connection echo server runs on a
 * pooled thread. Its future completes with the peer subject it saw, or with an exception's text.
 * talk opens a client socket, sends a request and reads until the server closes. The wallets are
 * made once: server and client trust each other, while other trusts only client. Further tests
 * route the client through an HTTP CONNECT proxy and run a sample HTTPS server against a temporary
 * document root.
 */
package oracle.security.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SSL connections on 127.0.0.1 through the factories and the native library (target/libnjssl9.so). */
class SslConnectionTest
{
  static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
  @TempDir static Path dir;

  @BeforeAll
  static void makeWallets() throws Exception
  {
    Wallets.wallet(dir, "server");
    Wallets.wallet(dir, "client");
    Wallets.wallet(dir, "other");
    Wallets.trust(dir, "server", "client");
    Wallets.trust(dir, "client", "server");
    Wallets.trust(dir, "other", "client");
  }

  private static OracleSSLCredential credential(String wallet) throws IOException
  {
    OracleSSLCredential c = new OracleSSLCredential();
    c.setWallet(dir.resolve(wallet + ".p12").toString(), Wallets.PASS);
    return c;
  }

  private static String subject(X509Certificate[] chain)
  {
    // The leaf certificate comes first in a chain. An empty chain, as on an anonymous suite, shows
    // as "none".
    return chain.length == 0 ? "none" : chain[0].getSubjectX500Principal().getName();
  }

  /**
   * An echo server for one connection, with every suite enabled from the start and the protocol
   * version of the server socket (-1: the factory's); its answer names the peer certificate it saw.
   */
  private static CompletableFuture<String> echoServer(String wallet, boolean needClientAuth, int version, int[] port) throws Exception
  {
    OracleSSLServerSocketFactoryImpl factory = new OracleSSLServerSocketFactoryImpl();
    if (wallet != null)
      factory.setSSLCredentials(credential(wallet));
    // Port 0 lets the system choose a free port, handed back through port[0] because the method
    // already returns the future.
    OracleSSLServerSocketImpl server = (OracleSSLServerSocketImpl) factory.createServerSocket(0, 5, LOOPBACK);
    // A new server socket starts with every supported suite enabled.
    assertArrayEquals(server.getSupportedCipherSuites(), server.getEnabledCipherSuites());
    if (version != -1)
      server.setSSLProtocolVersion(version);
    server.setNeedClientAuth(needClientAuth);
    port[0] = server.getLocalPort();
    return CompletableFuture.supplyAsync(() -> {
      // Both the listening and the accepted socket close when the block ends, which is what ends
      // the client's readAllBytes.
      try (server; SSLSocket s = (SSLSocket) server.accept())
      {
        String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        String peer = subject(((OracleSSLSession) s.getSession()).getPeerX509CertificateChain());
        s.getOutputStream().write(("echo " + line + " from " + peer + "\n").getBytes());
        return peer;
      }
      catch (IOException e)
      {
        // Failures become the future's value rather than an exceptional completion, so tests can
        // inspect them as text.
        return e.toString();
      }
    });
  }

  private static String[] talk(OracleSSLSocketFactoryImpl factory, int port, String request) throws Exception
  {
    try (SSLSocket s = (SSLSocket) factory.createSocket("127.0.0.1", port))
    {
      // The ten-second read timeout keeps a silent server from blocking the test indefinitely.
      s.setSoTimeout(10000);
      s.startHandshake();
      s.getOutputStream().write(request.getBytes());
      String answer = new String(new BufferedInputStream(s.getInputStream()).readAllBytes());
      OracleSSLSession session = (OracleSSLSession) s.getSession();
      // Answers, in order, the reply, the cipher suite, the server's leaf subject and the
      // negotiated protocol name.
      return new String[] {answer, session.getCipherSuite(), subject(session.getPeerX509CertificateChain()), session.getProtocol()};
    }
  }

  @Test
  void withoutWalletsAnonymousSuiteCarriesData() throws Exception
  {
    int[] port = new int[1];
    CompletableFuture<String> server = echoServer(null, false, -1, port);
    String[] got = talk(new OracleSSLSocketFactoryImpl(), port[0], "hello\n");
    assertEquals("echo hello from none\n", got[0]);
    // With no certificate on either side only an anonymous suite can be agreed, and its name says
    // so.
    assertTrue(got[1].startsWith("SSL_") && got[1].contains("anon"), got[1]);
    assertEquals("none", server.get(10, TimeUnit.SECONDS));
  }

  @Test
  void walletsAuthenticateBothSides() throws Exception
  {
    int[] port = new int[1];
    // The server demands a client certificate and fixes protocol number 768 on its own socket.
    CompletableFuture<String> server = echoServer("server", true, 768, port);
    OracleSSLSocketFactoryImpl factory = new OracleSSLSocketFactoryImpl();
    OracleSSLCredential client = credential("client");
    factory.setSSLCredentials(client);
    // a client judges the server's chain by the rules for servers
    OracleX509TrustManager trust = new OracleX509TrustManager(client);
    factory.setTrustManagers(new OracleX509TrustManagerInterface[] {new OracleX509TrustManagerInterface() {
      // Throwing here fails the handshake if the factory ever judges the server by client rules,
      // so success shows it calls checkServerTrusted.
      public void checkClientTrusted(X509Certificate[] chain) throws CertificateException { throw new CertificateException("client rules"); }
      public void checkServerTrusted(X509Certificate[] chain) throws CertificateException { trust.checkServerTrusted(chain); }
      public X509Certificate[] getAcceptedIssuers() { return trust.getAcceptedIssuers(); }
    }});
    String[] got = talk(factory, port[0], "hi\n");
    assertEquals("echo hi from CN=client\n", got[0]);
    assertFalse(got[1].contains("anon"), got[1]);
    assertEquals("CN=server", got[2]);
    assertEquals("TLSv1.2", got[3]);  // the server socket's version, below the factories' 0
    assertEquals("CN=client", server.get(10, TimeUnit.SECONDS));
  }

  @Test
  void serverThatClientDoesNotTrustIsRefused() throws Exception
  {
    int[] port = new int[1];
    CompletableFuture<String> server = echoServer("server", false, -1, port);
    OracleSSLSocketFactoryImpl factory = new OracleSSLSocketFactoryImpl();
    factory.setSSLCredentials(credential("other"));
    // other does not hold the server's certificate, so the client rejects the handshake, and the
    // server's side fails as well.
    assertThrows(IOException.class, () -> talk(factory, port[0], "hi\n"));
    assertTrue(server.get(10, TimeUnit.SECONDS).contains("Exception"));
  }

  @Test
  void socketsGoThroughConnectProxy() throws Exception
  {
    int[] port = new int[1];
    CompletableFuture<String> server = echoServer(null, false, -1, port);
    ServerSocket proxy = new ServerSocket(0, 5, LOOPBACK);
    CompletableFuture<String> connect = CompletableFuture.supplyAsync(() -> {
      try (proxy; Socket c = proxy.accept())
      {
        String head = head(c.getInputStream());
        // The request line is "CONNECT host:port HTTP/1.0"; its second space-separated word gives
        // host and port.
        String[] target = head.split(" ")[1].split(":");
        try (Socket t = new Socket(target[0], Integer.parseInt(target[1])))
        {
          // the reply comes in two segments
          c.getOutputStream().write("HTTP/1.0 200 Connection established\r\n".getBytes());
          // The pause makes the blank line arrive separately, so the client must keep reading past
          // the status line.
          Thread.sleep(200);
          c.getOutputStream().write("\r\n".getBytes());
          // Client-to-target bytes flow on another thread, while this one copies target-to-client
          // until the echo server closes.
          pump(c.getInputStream(), t.getOutputStream());
          t.getInputStream().transferTo(c.getOutputStream());
        }
        // Answers the request line alone so the test can check the target the factory asked for.
        return head.split("\r\n")[0];
      }
      catch (IOException | InterruptedException e)
      {
        return e.toString();
      }
    });
    assertEquals("echo tunnel from none\n", talk(proxied(proxy.getLocalPort()), port[0], "tunnel\n")[0]);
    assertEquals("CONNECT 127.0.0.1:" + port[0] + " HTTP/1.0", connect.get(10, TimeUnit.SECONDS));
    // Waits for the echo server to finish before the refusing proxy is tried.
    server.get(10, TimeUnit.SECONDS);

    ServerSocket refusing = new ServerSocket(0, 5, LOOPBACK);
    CompletableFuture.runAsync(() -> {
      try (refusing; Socket c = refusing.accept())
      {
        head(c.getInputStream());
        c.getOutputStream().write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes());
      }
      catch (IOException e) { }
    });
    // The refusal surfaces from createSocket itself, before any handshake, carrying the proxy's
    // status line.
    IOException refused = assertThrows(IOException.class,
        () -> proxied(refusing.getLocalPort()).createSocket("127.0.0.1", port[0]));
    assertEquals("Proxy refused the tunnel: HTTP/1.0 403 Forbidden", refused.getMessage());
  }

  /** A client socket factory made while the proxy properties name 127.0.0.1 and the given port. */
  private static OracleSSLSocketFactoryImpl proxied(int proxyPort)
  {
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", "" + proxyPort);
    try
    {
      // The factory keeps the proxy settings it sees here, so clearing the properties in finally
      // leaves this factory proxied and later ones direct.
      return new OracleSSLSocketFactoryImpl();
    }
    finally
    {
      System.clearProperty("https.proxyHost");
      System.clearProperty("https.proxyPort");
    }
  }

  /** A request's head, read up to and with its blank line. */
  private static String head(InputStream in) throws IOException
  {
    StringBuilder head = new StringBuilder();
    while (!head.toString().endsWith("\r\n\r\n"))
      head.append((char) in.read());
    return head.toString();
  }

  private static void pump(InputStream in, OutputStream out)
  {
    // Copies on its own thread so the caller can move bytes the other way at the same time.
    new Thread(() -> {
      try { in.transferTo(out); } catch (IOException e) { }
    }).start();
  }

  @Test
  void sampleServerAnswersGetPostAndNotFound() throws Exception
  {
    Path docroot = Files.createDirectories(dir.resolve("docroot"));
    Files.writeString(docroot.resolve("index.html"), "<h1>index</h1>");
    Files.writeString(dir.resolve("secret.txt"), "secret");
    int port;
    // Opens and closes a socket on port 0 only to learn a free port for the sample server.
    try (ServerSocket free = new ServerSocket(0, 1, LOOPBACK)) { port = free.getLocalPort(); }
    // Set to 4, the number of requests this test sends.
    System.setProperty("NUMOFCONNS", "4");
    Thread main = new Thread(() -> SSLServerSocketTest.main(new String[] {docroot.toString(), "" + port}));
    // Daemon, so the sample server's thread does not keep the JVM alive after the tests.
    main.setDaemon(true);
    main.start();
    OracleSSLSocketFactoryImpl factory = new OracleSSLSocketFactoryImpl();
    String ok = null;
    // Retries for up to about ten seconds while the server is not yet listening.
    for (int i = 0; i < 100 && ok == null; i++)
    {
      try { ok = talk(factory, port, "GET / HTTP/1.0\r\n\r\n")[0]; }
      catch (ConnectException notYetListening) { Thread.sleep(100); }
    }
    assertEquals("HTTP/1.0 200 OK\r\nContent-type: text/html\r\n\r\n<h1>index</h1>", ok);
    assertTrue(talk(factory, port, "GET /none.html HTTP/1.0\r\n\r\n")[0].startsWith("HTTP/1.0 404"));
    // the body ends without a line break, as a browser sends it
    assertEquals(ok, talk(factory, port, "POST /index.html HTTP/1.0\r\nContent-Length: 10\r\n\r\nname=a&x=1")[0]);
    String outside = talk(factory, port, "GET /../secret.txt HTTP/1.0\r\n\r\n")[0];
    // A path climbing out of the document root is answered 404 and the file outside it is not
    // sent.
    assertTrue(outside.startsWith("HTTP/1.0 404") && !outside.contains("secret\r"), outside);
    System.clearProperty("NUMOFCONNS");
  }
}
