/*
 * Connects over SSL to a host and port, by default localhost and 443. It connects either directly
 * or through an HTTP proxy tunnel opened with CONNECT. It then prints the supported and negotiated
 * cipher suites, the peer certificate chain and the server's reply to an HTTP/1.0 GET of the root
 * path. main runs the sequence: it registers the provider class so the default SSLSocketFactory is
 * the Oracle factory, installs wallet credentials named by system properties, creates the socket
 * and forces the handshake. Only after that does it call verifyPeerCertChain and exchangeData,
 * which both need the finished session.
 */
package oracle.security.ssl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import javax.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *  Client application for B-SSL.
 *
 *  This client establishes an SSL connection with a HTTP server, sends a
 * GET request and prints the server response.
 *
 *  Application usage:
 *  ------------------
 *  % java SSLSocketTest <hostname> <port-number>
 */
public class SSLSocketTest 
{
    /**
     * Sends one GET request and copies the reply to standard output until the stream yields no
     * more data. The caller has already completed the handshake, so this method uses only the
     * socket's streams, and it closes both of them at the end.
     */
    public static void exchangeData(SSLSocket sslSock_p) throws IOException
    {
        // The request to send in an HTTP 1.0 GET
        String request = "GET / HTTP/1.0 \r\n\r\n";
        BufferedInputStream sockInStream = new BufferedInputStream(
                                                        sslSock_p.getInputStream(), 8192);
        // The output buffer is exactly as large as the request, 19 characters for the request line
        // and its two CRLF pairs, so the whole request is held until the flush below.
        BufferedOutputStream sockOutStream = new BufferedOutputStream( sslSock_p.getOutputStream(), request.length() );

        // Using request.length() as the byte count relies on each character encoding to one byte,
        // which holds for this ASCII text in an ASCII-compatible default charset.
        sockOutStream.write( request.getBytes(), 0, request.length() );
        // The flush must come before the first read, otherwise the request could sit in the buffer
        // while the read below waits for a reply.
        sockOutStream.flush();
        
        System.out.println("Server Response:");
        System.out.println("----------------");
        int bufLen = 4096;
        int bytes_read;
        
        // Reading stops at the first call that returns 0 or -1; -1 is end of stream, which an
        // HTTP/1.0 server normally signals by closing the connection after its response.
        do {
            // Only the bytes actually read are printed, so a 1500-byte read prints buf[0] through
            // buf[1499].
            byte[] buf = new byte[bufLen];
            bytes_read = sockInStream.read( buf, 0, buf.length );            

            if ( bytes_read > 0 )
            {
                System.out.print(new String(buf, 0, bytes_read));               
            }

        } while ( bytes_read > 0 );

        System.out.println( );
        sockOutStream.close();
        sockInStream.close();
    }

    /*
     * Hard-coded encrypted private key, certificate and CA certificate.
     */
    public static String eas18PvtKey   = "MIICEDAaBgkqhkiG9w0BBQMwDQQITGUs+qNqIqsCAQUEggHwrRuGemlqmhSKXcWX7+yzTDnUDcO7PsTYWRbWg43QGhITiTXMqwZdIvj9wVGI9WIWZlA/1cbAtvbdokrJsJZ3QkzPjYDcTvmU3X6quOPvg4FXxxSW2QTpkxRnT4PJD2esmgs4Kp9FK+TmLehIOx6HCC4lmfhgPaMkmX9MYUoOaPP0xRWd7FiR7RWKVYSbgDj7PyjfOOr/Rhv6vy+RYHEtK+OWQbn1X64TBsmV9rLbe89r9XjXp3YUjS4wtVmIKItUr59bKSKJV7HZLkUdXIYTf4cdnKK3Rz+FNHc1wNt97YVAESodShw/ry2zbg5OCpiCfniu+yxXyc69GTzCi/WxZWgJmtRUbaM/d01VpNbZovjds1lHbcAq5NYRxhWjDmxZCI9awU21CriV+k2fOiKg8mgbZppYLj2HCcnXTaO1WxwN21GpRMgPaW/zqb8GQfD+W5pFxSVRffDJVx+gKhuOXua6MvB8+BDJD1MZQpVshsfc0Gn5W1KE7HkgjuLW2k8z0gC/t/tdWX5BZ60PwuklrqVpDaCqCWEnrmLDPtmraU+rD3LwWoS+Jmi+x/jIJhijbeRg3PnHlp43bpqCijtAiYUTlcSbyeoOYHWQdajr+KYSWMk/X22lNvxVz3InRiYIWzm59MQ+aBmESMR4WzvYPQ==";
          
    public static String eas18Cert     = "MIICezCCAeSgAwIBAgICAi8wDQYJKoZIhvcNAQEEBQAwazELMAkGA1UEBhMCVVMxDzANBgNVBAoTBk9yYWNsZTEoMCYGA1UECxMfRW50ZXJwcmlzZSBBcHBsaWNhdGlvbiBTZXJ2aWNlczEhMB8GA1UEAxMYRUFTUUEgQ2VydGlmaWNhdGUgU2VydmVyMB4XDTk5MDYyMzE5MzA0NFoXDTk5MTIyMDE5MzA0NFowgYYxCzAJBgNVBAYTAlVTMRMwEQYDVQQIEwpDYWxpZm9ybmlhMRcwFQYDVQQHEw5SZWR3b29kIFNob3JlczEaMBgGA1UEChMRT3JhY2xlIENvcG9yYXRpb24xDzANBgNVBAsTBnBraXNlYzEcMBoGA1UEAxMTZWFzMTgudXMub3JhY2xlLmNvbTB8MA0GCSqGSIb3DQEBAQUAA2sAMGgCYQDsUH79VxhFhk0g3ZS31O3ylkYDTdwetF1+M+NPOGKFZnPxaPc1VgI6dpGCW44hh+Z+wACGdhHyMY56hOcJTkeETY9WgV58GwgmiklrACbBBnKZ7Nj8IA6tr9Iek5SHFC8CAwEAAaM2MDQwEQYJYIZIAYb4QgEBBAQDAgDAMB8GA1UdIwQYMBaAFAwh8BLiXyBVw2u7bmDTvGzsNRGMMA0GCSqGSIb3DQEBBAUAA4GBAIrbuBZyqlHnte/1bE+T4XPZ4o5YHW3qSW1rK1Mzqi1i+xTWARgveOow4a5W8TPU7jbTXGrD4YE8Y7BnQycFJs9kdMgLaIniA2n77TNSDoG4Of2ianejRocrxCg9Fwi5ciBT0lc2LMXZZTAD/wxN7jZTN3kkhky6LSrum159Sk1E";

    public static String easQACA       = "MIICjjCCAfegAwIBAgIBATANBgkqhkiG9w0BAQQFADBrMQswCQYDVQQGEwJVUzEPMA0GA1UEChMGT3JhY2xlMSgwJgYDVQQLEx9FbnRlcnByaXNlIEFwcGxpY2F0aW9uIFNlcnZpY2VzMSEwHwYDVQQDExhFQVNRQSBDZXJ0aWZpY2F0ZSBTZXJ2ZXIwHhcNOTgwNDE1MDA0NTQ1WhcNMDAwNDE0MDA0NTQ1WjBrMQswCQYDVQQGEwJVUzEPMA0GA1UEChMGT3JhY2xlMSgwJgYDVQQLEx9FbnRlcnByaXNlIEFwcGxpY2F0aW9uIFNlcnZpY2VzMSEwHwYDVQQDExhFQVNRQSBDZXJ0aWZpY2F0ZSBTZXJ2ZXIwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBANi0bMVLgXMLZZKPg89YhtZ23vtbq2DV7ofReEqvki4Xz9Vvua24YAi3qduCwfLWpznjSca/kNC9inU417vSq2ckpmtrfYgBI+4BbOM9/Moc8491hOmJXyQLJ+Gbhhijp/i/AZ6S/UEApwSJdNV40EIat1zSiuiGPtIa7sscekBTAgMBAAGjQjBAMB0GA1UdDgQWBBQMIfAS4l8gVcNru25g07xs7DURjDAfBgNVHSMEGDAWgBQMIfAS4l8gVcNru25g07xs7DURjDANBgkqhkiG9w0BAQQFAAOBgQDJL7u3HvNdtbeeA/MoMNoFet3Rat89/Im1lukJRZ5MMm+a45c9LdwXAfbPr2PgNvwEUH6g4eVRVBwi2Nel+yp8bmui8MC50g/5uVB72g/5wGbzvt8VxSeQ84muzi91dhZlwVEt6WV8Qkc7m7+R5Y2h56gcL87gxJx6cwoUBjjqQg==";
    
    public static void main(String args[]) 
    {
        String host = "";
        if ( OracleSSLCipherSuite.isSSLLibDomestic() )
            System.out.println("Domestic SSL library"); 
        else 
            System.out.println("Export SSL library"); 

        // A missing first argument raises ArrayIndexOutOfBoundsException, which is caught here to
        // fall back to localhost.
        try {
             host = args[0];
        } catch(Exception e) {
             host = "localhost";
        }

    
        int port;
        // Any failure falls back to port 443, whether args[1] is absent or not a number such as
        // "abc".
        try {
            port = Integer.parseInt(args[1]);
        } catch(Exception e) {
            port = 443;
        }

        String proxy;

        // Oracle Wallet (Trust Points)

        String certdb;

        // Oracle Wallet Password

        String certdbpasswd;
    
        // The wallet path comes from the CERTDBFILE system property and is null when that property
        // is unset; CERTDBPASS has a built-in default.
        certdb = System.getProperty("CERTDBFILE");
        certdbpasswd = System.getProperty("CERTDBPASS", "welcome1");
    
        // Only the exact value Y turns on the proxy tunnel; y, yes or an unset property all
        // connect directly.
        proxy = System.getProperty("PROXY");

        // This must run before the first SSLSocketFactory.getDefault call, because the default
        // factory class is read from this security property; with any other default factory the
        // cast below throws ClassCastException.
        java.security.Security.setProperty("ssl.SocketFactory.provider", "oracle.security.ssl.OracleSSLSocketFactoryImpl");

        try
        {
            OracleSSLSocketFactory factory = (OracleSSLSocketFactory)
                 SSLSocketFactory.getDefault( );
     
            // 0: the highest version that both sides support
             factory.setSSLProtocolVersion( 0 );
     
            OracleSSLCredential credential = new OracleSSLCredential();
     
            // Without a wallet the credential object stays empty but is still installed on the
            // factory.
            if (certdb == null)
            {
                System.out.println("certdb is null");

            } else {
                System.out.println("Using wallet in " + certdb);
                credential.setWallet(certdb, certdbpasswd);
            }

            factory.setSSLCredentials(credential);

            // Create a real SSL Socket

            boolean no_proxy = true;

            if ( proxy != null && proxy.equals("Y"))
                no_proxy = false;
            
            SSLSocket socket = null;

            if ( no_proxy )
                socket = ( SSLSocket ) factory.createSocket( host, port );
            else
            {
                // Proxy mode opens a plain TCP connection to a fixed proxy host on port 80 and
                // asks it for a tunnel. The factory then layers SSL over that already-connected
                // socket.
                Socket p_socket = new Socket( "proxy.example", 80 );
                                      
                // The returned flag decides only whether the success message is printed; the SSL
                // socket is created over p_socket in both cases.
                if ( makeProxyConnection( p_socket, host, port ) )
                    System.out.println("Proxy enable sucessfully");
                socket = ( SSLSocket ) factory.createSocket( p_socket );

             }

             String[] ap = socket.getSupportedCipherSuites();

             for ( int i=0; i < ap.length; i++)
                 System.out.println( ap[i] );
          
             // The handshake is started explicitly so that the session read next holds the
             // negotiated suite and the peer's chain.
             socket.startHandshake( ) ;

             System.out.println( "Negotiated Cipher Suite: " +
                  socket.getSession( ).getCipherSuite() );
 
             verifyPeerCertChain( socket.getSession().getPeerCertificateChain() ); 

             exchangeData( socket );

             socket.close( );

         } catch ( Exception exception ) {
             
             exception.printStackTrace();
        }

        // The exit status is 0 whether or not an exception was caught above.
        System.exit( 0 );  
    }

     // This is a very dump proxy enable socket
 
     private static boolean makeProxyConnection( Socket socket, String destHost, int destPort )
     {
         String connection_str = "";

          try
          {     
               InputStream proxyInStream = socket.getInputStream();
         
               OutputStream proxyOutStream = socket.getOutputStream();
         
               String port;

               port = String.valueOf(destPort);
                          
               connection_str = "CONNECT "
                                + destHost +
                                ":" + port +
                                " HTTP/1.0\r\n"+
                                "User-Agent: Oracle Proxy Enabled SSL Socket\r\n\r\n"; 
               
              
               proxyOutStream.write( connection_str.getBytes(), 0, connection_str.length() );
             
               byte buf[] = new byte[2048];
               int num;

               // A single read of at most 2048 bytes is taken as the proxy's whole answer.
               num = proxyInStream.read(buf, 0, 2048);
               System.out.println("Proxy Message:\n" + new String(buf,0,num));
               
           }
           catch (Exception e)
           {
               // Any exception yields false, including the StringIndexOutOfBoundsException from
               // new String when the read returns -1 because the proxy closed the connection.
               return false;
           }
       
           return true;
      }
     /**
      * Prints the main fields of each certificate, starting at index 0, which SSLSession places as
      * the peer's own certificate.
      */
     public static void verifyPeerCertChain( X509Certificate[] peercert)
     {
       for (int i=0; i< peercert.length; i++)
       {
         System.out.println ( "---------------------------");
         System.out.println ( "PeerCert [" + i + "] Information:");
         System.out.println ( "-Subjec: " + peercert[i].getSubjectDN() .getName());
         System.out.println ( "-Issuer: " + peercert[i].getIssuerDN() .getName());
         System.out.println ( "-Version: " + peercert[i].getVersion());
         System.out.println ( "-StartTime: " + peercert[i].getNotBefore().toString());
         System.out.println ( "-EndTime: " + peercert[i].getNotAfter().toString());
         System.out.println ( "-SigAlgorithm: " + peercert[i].getSigAlgName());
         System.out.println ( "-SigAlgParams: " + peercert[i].getSigAlgParams());
         System.out.println ( "-SigAlgOID: " + peercert[i].getSigAlgOID());
         System.out.println ( "-SerialNumber: " + peercert[i].getSerialNumber());

          try
          {
            // checkValidity compares the certificate's validity dates with the current time. An
            // expired or not-yet-valid certificate only has its exception printed, and the loop
            // goes on to the next entry.
            peercert[i].checkValidity();
          } catch(Exception e){
             System.out.println ( e.toString());
          }
       
        }
     }
}
