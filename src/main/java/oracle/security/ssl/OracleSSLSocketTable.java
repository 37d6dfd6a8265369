/*
 * Keeps one process-wide map, shared by every instance, from a socket's number to the socket, so
 * code that has only the number can read and write that socket's raw transport streams.
 */
package oracle.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public final class OracleSSLSocketTable {
  private static Hashtable table = new Hashtable();
  /**
   * Counts from zero, so the first number issued is 1 and -1 is never used as a key.
   */
  private static int _fd = 0;

  public OracleSSLSocketTable() {
    OracleSSLDebug.debug("instantiate the hashtable");
  }

  public synchronized int getFd() {
    return ++_fd;
  }

  public static OracleSSLSocketImpl getSocketInstance(int id) {
    return (OracleSSLSocketImpl)table.get(id);
  }

  /**
   * Returns what the raw stream returns, -1 at end of stream; an unknown or removed number throws
   * IOException.
   */
  public static int read(int fd, byte[] buf, int offset, int count) throws IOException {
    OracleSSLDebug.debug("SocketTable read Enter");
    OracleSSLSocketImpl _impl = getSocketInstance(fd);
    if (_impl == null) {
      throw new IOException("In OracleSSLSocketTable - read: fd is in invalid");
    }

    InputStream instream = _impl.getRawInputStream();
    int read = instream.read(buf, offset, count);
    OracleSSLDebug.debug("SocketTable read: " + read + " bytes");
    return read;
  }

  public void removeSocketInstance(int id) {
    // The number is boxed to an Integer key; removing an absent key does nothing.
    table.remove(id);
  }

  public void setSocketInstance(int id, OracleSSLSocketImpl ins) {
    table.put(id, ins);
  }

  public static void write(int fd, byte[] buf, int offset, int count) throws IOException {
    OracleSSLDebug.debug("SocketTable write Enter fdin " + fd);
    OracleSSLSocketImpl _impl = getSocketInstance(fd);
    if (_impl == null) {
      throw new IOException("In OracleSSLSocketTable - write: fd is in invalid");
    }

    OutputStream outstream = _impl.getRawOutputStream();
    OracleSSLDebug.debug("SocketTable write offset " + offset + " length " + count);
    try {
      outstream.write(buf, offset, count);
    } catch (IOException ex) {
      // The message is printed to standard output and the same exception is then rethrown.
      System.out.println(ex.getMessage());
      throw ex;
    }

    OracleSSLDebug.debug("SocketTable write: " + count + " bytes");
  }
}
