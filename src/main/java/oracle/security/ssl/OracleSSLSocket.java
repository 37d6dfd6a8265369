package oracle.security.ssl;

/**
 * The type of this library's SSL sockets.
 */
public interface OracleSSLSocket
{
}
