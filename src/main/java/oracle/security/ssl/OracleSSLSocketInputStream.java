/*
 * Gives callers an InputStream that returns decrypted bytes, each read handing the socket's native
 * context to sslInputStreamRead while holding a reference so close cannot free it mid-call.
 */
package oracle.security.ssl;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

class OracleSSLSocketInputStream extends FileInputStream {
  /**
   * Latched when the native read throws EOFException; later reads return -1 without touching the
   * context.
   */
  private boolean eof;
  private byte[] temp = new byte[1];
  private OracleSSLSocketImpl _impl = null;

  OracleSSLSocketInputStream(OracleSSLSocketImpl impl) throws IOException {
    super(impl.getInputFD());
    _impl = impl;
  }

  public int available() throws IOException {
    // Returns 0 rather than throwing once the socket is closed.
    byte[] pointer = _impl.acquireSSLContext();
    if (pointer == null)
      return 0;
    int result;

    try
    {
      result = _impl.sslInputStreamAvailable();
    }
    finally
    {
      _impl.releaseSSLContext();
    }
    return result;
  }

  public void close() throws IOException {
    // Closes the raw transport stream of the socket, not just this wrapper.
    _impl.closeInputStream();
  }

  public int read() throws IOException {
    if (eof) {
      return -1;
    }
    if (read(temp, 0, 1) <= 0) {
      return -1;
    }
    // Masking gives 0 to 255, so a 0xFF byte reads as 255 and never as -1, which marks the end.
    return temp[0] & 0xFF;
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public synchronized int read(byte[] b, int off, int len) throws IOException {
    int bytesRead = 0;
    if (eof) {
      return -1;
    }
    OracleSSLDebug.debug("read: " + len + " bytes");

    byte[] ssl_ctx_pointer = _impl.acquireSSLContext();
    // A null context means the socket was closed or never set up.
    if (ssl_ctx_pointer == null)
      throw new IOException("Attempting to read from a closed stream");
    try
    {
      bytesRead = sslInputStreamRead(b, off, len, ssl_ctx_pointer, _impl);

      OracleSSLDebug.debug("Got " + bytesRead + " bytes" + b.toString());
    } catch (EOFException e) {
      eof = true;
    }
    finally
    {
      _impl.releaseSSLContext();
    }

    if (eof) {
      return -1;
    }
    return bytesRead;
  }

  protected native int sslInputStreamRead(byte[] b, int off, int len, byte[] sslContext,
                                          OracleSSLSocketImpl impl)
         throws IOException;
}
