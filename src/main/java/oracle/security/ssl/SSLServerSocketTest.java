/*
 * Runs a small test HTTPS server. main reads settings from system properties and arguments, builds
 * an SSL server socket through the Oracle factory, then accepts a bounded number of connections
 * and hands each to a new thread of this class. run() reads one request line, serves a file under
 * the document root for GET or POST, and answers other methods with a 501 page. resolveFile keeps
 * requested paths inside docroot, which main sets before any thread starts. With client
 * authentication on, verifyPeerCertChain prints each peer certificate before the connection is
 * served.
 */
package oracle.security.ssl;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.StringTokenizer;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class SSLServerSocketTest extends Thread
{
  /**
   * Owned by this thread and closed by run() before it returns.
   */
  private SSLSocket theConnection;
  /**
   * Static, set by main before the accept loop and read by every request thread through
   * resolveFile.
   */
  private static File docroot;
  /**
   * Appended to any requested path that ends in a slash, so GET / serves this file from docroot.
   */
  private static String indexfile = "index.html";
  
  public static String eas18Cert  = "MIICRTCCAa6gAwIBAgICApUwDQYJKoZIhvcNAQEEBQAwazELMAkGA1UEBhMCVVMxDzANBgNVBAoTBk9yYWNsZTEoMCYGA1UECxMfRW50ZXJwcmlzZSBBcHBsaWNhdGlvbiBTZXJ2aWNlczEhMB8GA1UEAxMYRUFTUUEgQ2VydGlmaWNhdGUgU2VydmVyMB4XDTk5MTAxODIwNDk1NloXDTk5MTExNzIwNDk1NlowcTELMAkGA1UEBhMCVVMxEzARBgNVBAgTCkNhbGlmb3JuaWExEDAOBgNVBAcTB0JlbG1vbnQxFTATBgNVBAoTDE9yYWNsZSBDb3JwLjERMA8GA1UECxMIU2VjdXJpdHkxETAPBgNVBAMTCEVKQiBUZXN0MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMmzQ1B/qtShCFHOrCSAZJHZFQeA4qpR3mRP6Kfjc5JWUQobVcCMc7JomRGtX4ir8sAWBB10fKpJL5R4SxzI9IcCAwEAAaM2MDQwEQYJYIZIAYb4QgEBBAQDAgDAMB8GA1UdIwQYMBaAFAwh8BLiXyBVw2u7bmDTvGzsNRGMMA0GCSqGSIb3DQEBBAUAA4GBAM5sZDR8Tyl3rIuPMwuzEiv8xUSr3+Qmr8ZVlaGJ9WAvNxDxY2JdzXcGZ6wMpJC9eYwOgPqtbKn9O+ynZXiKwzDB2CBVJs4reay2ldOW4diY4984sPJNWXOHkMsCHDG0iPpdGrXx7fWEftTolmqdSOHM/IgLA93vjur4UqD5j2Za";

  public static String eas18PvtKey ="MIIBYDAaBgkqhkiG9w0BBQMwDQQISucTNuRL+b8CAQUEggFAg9caoLYHje06Owbz6Zuz0ebxbh9TdfkKPpC7WJ4XOfayWuRLRm6GBwW0HqSq47Wvs4gM+5iyuSx54PHjpkNxDlaOMTDdMQQRUwnrl3oWHJ+Lly8BLLKfiwIh0t70Ue23LqpdtOFAH9cStbE9dGWWxsxeN3AUqH6qAyPXkdXgsMewHJpW63l+k6PS8CXDqpyky9EXSmg+gPJcc96Pr0ancoWSFVkZTZdZvezYhXtS3QRwU1lVXD7Bq5FaNBARYXoo8kPAojGsXH+Pt3kCiJdTo9TLOdf0h2Wt7a3LmKApxHNw5Z6SPz4rZJlpGVFddF+iVj/UiwYWX6h/PX4YFFdTOP8htLqYWOA0kvohvT2nROM2psB8Hai5t1u9T/LP35YD+2CnVtMKPLS8lDSZsLi5nM2V56k0Ww8yDzH4eHYdCmI=";
  public static String easQACA = "MIICjjCCAfegAwIBAgIBATANBgkqhkiG9w0BAQQFADBrMQswCQYDVQQGEwJVUzEPMA0GA1UEChMGT3JhY2xlMSgwJgYDVQQLEx9FbnRlcnByaXNlIEFwcGxpY2F0aW9uIFNlcnZpY2VzMSEwHwYDVQQDExhFQVNRQSBDZXJ0aWZpY2F0ZSBTZXJ2ZXIwHhcNOTgwNDE1MDA0NTQ1WhcNMDAwNDE0MDA0NTQ1WjBrMQswCQYDVQQGEwJVUzEPMA0GA1UEChMGT3JhY2xlMSgwJgYDVQQLEx9FbnRlcnByaXNlIEFwcGxpY2F0aW9uIFNlcnZpY2VzMSEwHwYDVQQDExhFQVNRQSBDZXJ0aWZpY2F0ZSBTZXJ2ZXIwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBANi0bMVLgXMLZZKPg89YhtZ23vtbq2DV7ofReEqvki4Xz9Vvua24YAi3qduCwfLWpznjSca/kNC9inU417vSq2ckpmtrfYgBI+4BbOM9/Moc8491hOmJXyQLJ+Gbhhijp/i/AZ6S/UEApwSJdNV40EIat1zSiuiGPtIa7sscekBTAgMBAAGjQjBAMB0GA1UdDgQWBBQMIfAS4l8gVcNru25g07xs7DURjDAfBgNVHSMEGDAWgBQMIfAS4l8gVcNru25g07xs7DURjDANBgkqhkiG9w0BAQQFAAOBgQDJL7u3HvNdtbeeA/MoMNoFet3Rat89/Im1lukJRZ5MMm+a45c9LdwXAfbPr2PgNvwEUH6g4eVRVBwi2Nel+yp8bmui8MC50g/5uVB72g/5wGbzvt8VxSeQ84muzi91dhZlwVEt6WV8Qkc7m7+R5Y2h56gcL87gxJx6cwoUBjjqQg==";

  public SSLServerSocketTest(SSLSocket s)
  {
    theConnection = s;
  }
      
  /**
   * Maps by case-sensitive file suffix only; for example /img/a.jpeg gives image/jpeg, while
   * /img/A.JPG or a name with no known suffix falls back to text/plain.
   */
  public String guessContentTypeFromName(String name)
  {
   if (name.endsWith(".html") || name.endsWith(".htm"))
     return "text/html";
   else if (name.endsWith(".txt") || name.endsWith(".java"))
     return "text/plain";
   else if (name.endsWith(".gif"))
     return "image/gif";
   else if (name.endsWith(".class"))
     return "application/octet-stream";
   else if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
     return "image/jpeg";
   else
     return "text/plain";
  }


  public static void main(String[] args)
  {
    int i = 1;
    int port;
    Socket socket = null;
    String certdb,certdbpass,numofconns;
    String clientAuth;
    
    // CERTDBFILE names the wallet, CERTDBPASS has a default, NUMOFCONNS caps accepted connections,
    // and CLIENTAUTH=Y turns on required client authentication.
    certdb = System.getProperty("CERTDBFILE");
    certdbpass = System.getProperty("CERTDBPASS","welcome1");
    numofconns = System.getProperty("NUMOFCONNS");
    clientAuth = System.getProperty("CLIENTAUTH");
 
    // Unset means 100 connections; a non-numeric value throws NumberFormatException out of main,
    // since this parse is outside any try.
    if (numofconns == null)
       i = 100;
    else
       i = Integer.parseInt(numofconns);
    
    try 
     {
      // With no first argument the index exception falls back to the current directory.
      docroot = new File(args[0]);
     }
    catch (Exception e)
     {
      docroot = new File(".");
     }

    try
     {
      // A missing or non-numeric second argument, zero, or anything above 65535 all give port 443.
      port = Integer.parseInt(args[1]);
      if (port == 0 || port > 65535)
       port = 443;
    } 
    catch (Exception e)
    {
      port = 443;
    }
    
    try 
    {
      // Must be set before getDefault so the default factory is the Oracle implementation; the
      // cast on the next statement depends on it.
      java.security.Security.setProperty("ssl.ServerSocketFactory.provider",
              "oracle.security.ssl.OracleSSLServerSocketFactoryImpl");
      
      OracleSSLServerSocketFactory ssf = (OracleSSLServerSocketFactory) 
                                          SSLServerSocketFactory.getDefault();
      ssf.setSSLProtocolVersion(0);
      
      OracleSSLCredential credentials = new OracleSSLCredential();

      // Without CERTDBFILE the credential stays empty but is still installed on the factory.
      if(certdb==null)
       System.out.println("certdb is null");
      else
       credentials.setWallet(certdb,certdbpass); 

      ssf.setSSLCredentials(credentials);
     
      SSLServerSocket acceptSocket = 
           (SSLServerSocket) ssf.createServerSocket(port);

     String[] availableCiphers = null;

     // Every supported suite is printed and then all of them are enabled on the listening socket.
     availableCiphers =  acceptSocket.getSupportedCipherSuites();
     System.out.println("Printing available ciphers...");
     for (int m =0; m< availableCiphers.length ; m++)
      System.out.println(availableCiphers[m]);
     acceptSocket.setEnabledCipherSuites(availableCiphers);
     if(clientAuth!=null && clientAuth.equals("Y"))
      acceptSocket.setNeedClientAuth(true);

      System.out.println("Waiting for a new client...");
      // i is decremented before accept, so a failed accept also uses one of the NUMOFCONNS slots;
      // with NUMOFCONNS=3 and one failed accept, at most two clients are served.
      while(i>0) {
        i--;
        synchronized(acceptSocket)
        {
         socket = null;
         try
         {
          socket = acceptSocket.accept();
         } 
         catch (Exception e)
         {
          System.out.println(" Exception: "+e.toString());
          continue; 
         }
         // Peer certificates are only printed, not used to refuse the connection; an IOException
         // from the session lookup leaves the loop through the outer catch and stops the server.
         if(acceptSocket.getNeedClientAuth())
         {
           javax.security.cert.X509Certificate[]  peerCerts = null;
          System.out.println("verify peers");
          peerCerts = ((SSLSocket)socket).getSession().getPeerCertificateChain();

           if(peerCerts != null)
            verifyPeerCertChain(peerCerts);
           else
            System.out.println("Failed to get peerCerts");
         } 
         // Each connection runs on its own thread, so main goes straight back to accept.
         new SSLServerSocketTest((SSLSocket)socket).start();
       }
      }
    } 
    catch(IOException e)
    {
      System.err.println("Server aborted prematurely");
      e.printStackTrace();
    }
  }

  public void run()
  { 
    String version ="";
    try
    {
      DataOutputStream out = 
         new DataOutputStream(theConnection.getOutputStream());
      BufferedReader br = new BufferedReader(
               new InputStreamReader( theConnection.getInputStream()));
      Date theDate;
      // Only the request line is read here; the GET and POST branches read the header lines
      // themselves.
      String request = br.readLine();
      System.out.println("Client["+theConnection.getInetAddress().getHostAddress()+"] "+
                         "Request: "+request); 
      
      // A client that closes without sending a line, or sends an empty one, gets no response.
      if (request == null || request.length()<=0)
      {
        System.out.println("No valid request from client");
        out.close();

        br.close();
        theConnection.close();
        return;
      }

      // Splits on whitespace into method, path and an optional version; a line with a method but
      // no path throws NoSuchElementException, caught below as a RuntimeException.
      StringTokenizer st = new StringTokenizer(request);
      String method = st.nextToken();
      
      if (method.equals("GET"))
      {
       String fname = st.nextToken();
       if (fname.endsWith("/"))
        fname += indexfile;
       String ctype = guessContentTypeFromName(fname);
       // For a bare request such as "GET /a.html" version stays empty, and then no status line or
       // headers are written, only the body.
       if (st.hasMoreTokens())
         version = st.nextToken();
       
       String line;
       // Request headers are read and discarded up to the first blank line.
       while((line = br.readLine()) != null)
       {
        if  ((line.trim()).equals(""))
         break;
       }
       try
        {
          File file = resolveFile(fname);
          FileInputStream fis = new FileInputStream(file);
          // The buffer is sized from the file length cast to int and filled by a single read; only
          // the numRead bytes that call returned are written back.
          byte fdata[] = new byte[(int) file.length()];
          int numRead = fis.read(fdata);
          fis.close();
          if(version.startsWith("HTTP/"))
          {
            theDate = new Date();
            out.writeBytes("HTTP/1.0 200 OK\r\n");
            out.writeBytes("Content-type: " + ctype + "\r\n\r\n");
          }
          out.write(fdata,0,numRead);
          out.close();
        }
       catch (IOException ex)
        {
         // Reached for any IOException above, including a path rejected by resolveFile or a
         // missing file, and answers with a 404 page naming the requested path.
         if(version.startsWith("HTTP/"))
          {
            out.writeBytes("HTTP/1.0 404 File Not Found\r\n");
            theDate = new Date();
            out.writeBytes("Date: " + theDate + "\r\n");
            out.writeBytes("Server: Java Web Server 1.0\r\n");
            out.writeBytes("Content-type: text/html\r\n\r\n");
         }
          out.writeBytes("<HTML><HEAD><TITLE>File Not Found</TITLE></HEAD>\r\n");
          out.writeBytes("<BODY><H1>HTTP Error 404: File Not Found <BR>"
                         + fname + "</H1></BODY></HTML>\r\n");
          out.close();
      }
   } 
    else if (method.equals("POST"))
      {
          String fname = st.nextToken();
          String ctype = guessContentTypeFromName(fname);
          if (st.hasMoreTokens())
         {
            version = st.nextToken();
            System.out.println("version " +  version );
         }
          String line;
          int length = 0;
          while((line = br.readLine()) != null)
          {
            // "content-length:" is 15 characters, so substring(15) leaves the number;
            // "Content-Length: 12" yields 12. A non-numeric value throws NumberFormatException and
            // ends the request through the outer catch.
            if (line.toLowerCase().startsWith("content-length:"))
              length = Integer.parseInt(line.substring(15).trim());
            if  ((line.trim()).equals(""))  // the first blank line encountered
                                 // POST data used in html begins here, Content-Length long
    {
     // read may return fewer chars than asked, so this loops until length chars arrive or the
     // stream ends, and got may stay below length. Without a Content-Length header length is 0 and
     // no body is read.
     char[] body = new char[length];
     int got = 0, n;
     while (got < length && (n = br.read(body, got, length - got)) > 0)
       got += n;
     String token = new String(body, 0, got);
        // The body is split on & into form fields, so a=1&b=2 prints two tokens; fields are only
        // printed.
        StringTokenizer pst = new StringTokenizer(token,"&");
        while(pst.hasMoreTokens())
         {
          String pt = pst.nextToken();
          System.out.println("Token " + pt );
         }
       // Stopping at the first blank line ends header reading so the file response follows.
       break;
    }
      
          }
          try
          {
          // After the body, POST serves the named file the same way as GET.
          File file = resolveFile(fname);
          FileInputStream fis = new FileInputStream(file);
          byte fdata[] = new byte[(int) file.length()];
          fis.read(fdata);
          fis.close();
          if(version.startsWith("HTTP/"))
         {
            theDate = new Date();
            out.writeBytes("HTTP/1.0 200 OK\r\n");
            out.writeBytes("Content-type: " + ctype + "\r\n\r\n");
         }
          out.write(fdata);
          out.close();
          }
       catch (IOException ex)
         {
          if(version.startsWith("HTTP/"))
     {
            // HTTP 1.0 Clients/Browsers support below information
            out.writeBytes("HTTP/1.0 404 File Not Found\r\n");
            theDate = new Date();
            out.writeBytes("Date: " + theDate + "\r\n");
            out.writeBytes("Server: Java Web Server 1.0\r\n");
            out.writeBytes("Content-type: text/html\r\n\r\n");
         }
            out.writeBytes("<HTML><HEAD><TITLE>File Not Found</TITLE></HEAD>\r\n");
            out.writeBytes("<BODY><H1>HTTP Error 404: File Not Found <BR>" 
                          + fname + "</H1></BODY></HTML>\r\n");
           out.close();
      }
      }
      else
      {
        // version is not filled in on this branch, so it is still empty here and only the HTML
        // body is sent.
        if(version.startsWith("HTTP/"))
        {
          out.writeBytes("HTTP/1.0 501 Not Implemented\r\n");
          theDate = new Date();
          out.writeBytes("Date: " + theDate + "\r\n");
          out.writeBytes("Server: Java Secure Web Server 1.0\r\n");
          out.writeBytes("Content-type: text/html\r\n\r\n");
        }
        out.writeBytes(
        "<HTML><HEAD><TITLE>Not Implemented</TITLE></HEAD>\r\n");
        out.writeBytes("<BODY><H1>HTTP Error 501: Not Implemented</H1></BODY></HTML>\r\n");
        out.close();
      }
    } catch(IOException | RuntimeException e) 
     {
      // Runtime failures from malformed requests land here too, so the connection still reaches
      // the close below.
      e.printStackTrace();
     }

    try { theConnection.close(); }
    catch (IOException e) { e.printStackTrace(); }
  }

  /**
   * Drops the first character of fname, taken as the leading slash, resolves the rest against the
   * canonical docroot, and rejects any result outside it. With docroot /srv/www, /../etc/x
   * canonicalizes to /srv/etc/x and throws, while /a/b.html gives /srv/www/a/b.html.
   */
  private static File resolveFile(String fname) throws IOException
  {
    File base = docroot.getCanonicalFile();
    File file = new File(base, fname.substring(1, fname.length())).getCanonicalFile();
    String basePath = base.getPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!file.getPath().equals(basePath) && !file.getPath().startsWith(prefix))
      throw new IOException("File not found: " + fname);
    return file;
  }

  /**
   * Prints identity and validity fields of each peer certificate, using the javax.security.cert
   * types that getPeerCertificateChain returns.
   */
  public static void verifyPeerCertChain(javax.security.cert.X509Certificate[] peerCerts)
  {
    for(int i=0; i<peerCerts.length; i++)
    {
      System.out.println("---------------------------");
      System.out.println("PeerCert ["+i+"] Information:");
      System.out.println("-Subjec: "+(peerCerts[i].getSubjectDN()).getName());
      System.out.println("-Issuer: "+(peerCerts[i].getIssuerDN()).getName());
      System.out.println("-Version: "+peerCerts[i].getVersion());
      System.out.println("-StartTime: "+(peerCerts[i].getNotBefore()).toString());
      System.out.println("-EndTime: "+(peerCerts[i].getNotAfter()).toString());
      System.out.println("-SigAlgorithm: "+peerCerts[i].getSigAlgName());
      System.out.println("-SerialNumber: "+peerCerts[i].getSerialNumber());
      try 
      {
       // Checked against the current time; an expired or not-yet-valid certificate is only
       // reported, and the method never rejects the chain.
       peerCerts[i].checkValidity();
      } catch(Exception e)
      {
       System.out.println(e.toString());
      }
    } 
  }
}
