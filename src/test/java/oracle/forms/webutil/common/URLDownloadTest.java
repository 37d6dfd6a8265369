/*
 * Tests URLDownload against a local HTTP server that is started once for the class. A
 * LoggingEngine subclass records error codes instead of printing them, so each test can check the
 * result, the file on disk and the codes logged. The cases cover a matching size, a mismatch with
 * and without exclusion, no size from either side, and failures from an empty body, a bad URL and
 * a null target.
 */
package oracle.forms.webutil.common;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class URLDownloadTest
{
  static HttpServer server;
  static String base;
  @TempDir Path dir;
  final List<Integer> errors = new ArrayList<>();
  /**
   * Only error is overridden; log lines are still printed.
   */
  final LoggingEngine logger = new LoggingEngine() {
    public void error(int errorCode, String where, String msg) {
      errors.add(errorCode);
    }
  };

  @BeforeAll
  static void startServer() throws Exception
  {
    // Port 0 lets the system pick a free port, which base reads after start.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // "/sized" sends its length, "/unsized" sends none (chunked), "/empty" sends no body.
    server.createContext("/", ex -> {
      byte[] body = "hello".getBytes();
      String path = ex.getRequestURI().getPath();
      // In HttpServer a length above 0 is sent as is, 0 means chunked, and -1 means no body.
      ex.sendResponseHeaders(200, path.equals("/sized") ? body.length : path.equals("/unsized") ? 0 : -1);
      if (!path.equals("/empty"))
        ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterAll
  static void stopServer()
  {
    server.stop(0);
  }

  private boolean pull(String path, Path to, int size, boolean exclude)
  {
    // A null target stays null rather than becoming the text "null".
    return new URLDownload(base + path, to == null ? null : to.toString(), size, logger).pullFile(exclude);
  }

  @Test
  void rightSizeWritesFileWithProgress() throws Exception
  {
    Path to = dir.resolve("a");
    URLDownload d = new URLDownload(base + "/sized", to.toString(), 5, logger);
    d.setProgressEnabled(null, "Download", "a", "Downloading...");
    assertTrue(d.pullFile(true));
    assertEquals("hello", Files.readString(to));
    // Progress ends at the byte count, 5 for "hello".
    assertEquals(5, d.getProgress());
    assertEquals(List.of(), errors);
  }

  @Test
  void sizeMismatchFailsOnlyWhenExcluded() throws Exception
  {
    Path to = dir.resolve("a");
    Files.writeString(to, "old");
    // Expected 7 but the server sends 5; with exclusion the download fails with code 21 and the
    // old file is left untouched.
    assertFalse(pull("/sized", to, 7, true));
    assertEquals("old", Files.readString(to));
    assertEquals(List.of(21), errors);

    // Without exclusion the mismatch is logged as 20 and the file is still written.
    assertTrue(pull("/sized", to, 7, false));
    assertEquals("hello", Files.readString(to));
    assertEquals(List.of(21, 20), errors);

    // no size given: the server's is taken, even when mismatches are excluded
    assertTrue(pull("/sized", dir.resolve("b"), 0, true));
    assertEquals("hello", Files.readString(dir.resolve("b")));
    assertEquals(List.of(21, 20), errors);
  }

  @Test
  void noSizeFromEitherSideIsDone() throws Exception
  {
    Path to = dir.resolve("a");
    // Neither side gives a size, so nothing is compared and the download succeeds.
    assertTrue(pull("/unsized", to, 0, true));
    assertEquals("hello", Files.readString(to));
    assertEquals(List.of(), errors);
  }

  @Test
  void failuresAreLogged()
  {
    // An empty body fails and creates no file.
    assertFalse(pull("/empty", dir.resolve("a"), 0, false));
    assertFalse(Files.exists(dir.resolve("a")));
    assertFalse(new URLDownload("no url", dir.resolve("a").toString(), 0, logger).pullFile(false));
    assertFalse(pull("/sized", null, 5, false));
    // Codes in order: 26 for the empty body, 18 for the malformed URL, 130 for the null target.
    assertEquals(List.of(26, 18, 130), errors);
  }
}
