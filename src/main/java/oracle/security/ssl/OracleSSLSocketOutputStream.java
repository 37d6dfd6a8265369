/*
 * Gives callers an OutputStream whose writes pass the socket's native context to
 * sslOutputStreamWrite, holding a reference for the call so close cannot free it meanwhile.
 */
package oracle.security.ssl;

import java.io.FileOutputStream;
import java.io.IOException;

class OracleSSLSocketOutputStream extends FileOutputStream {
  private OracleSSLSocketImpl _impl;
  private byte[] temp = new byte[1];

  OracleSSLSocketOutputStream(OracleSSLSocketImpl impl) throws IOException {
    super(impl.getOutputFD());
    _impl = impl;
  }

  public void close() throws IOException {
    _impl.closeOutputStream();
  }

  /**
   * Empty, so collecting the stream runs no close.
   */
  protected void finalize() {}

  private native int sslOutputStreamWrite(byte[] b, int off, int len,
                                          byte[] sslContext,
                                          OracleSSLSocketImpl impl) throws IOException;

  public void write(int b) throws IOException {
    // Only the low eight bits of the int are written.
    temp[0] = (byte)b;
    write(temp, 0, 1);
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public synchronized void write(byte[] b, int off, int len) throws IOException {
    OracleSSLDebug.debug("write: " + len + " bytes" + b.toString());

    byte[] ssl_ctx_pointer = _impl.acquireSSLContext();
    // Writing after close throws instead of reaching the native write.
    if (ssl_ctx_pointer == null)
      throw new IOException("Attempt to write to a closed output stream");
    try
    {
      sslOutputStreamWrite(b, off, len, ssl_ctx_pointer, _impl);
    }
    finally
    {
      _impl.releaseSSLContext();
    }
  }
}
