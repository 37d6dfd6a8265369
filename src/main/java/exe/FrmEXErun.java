/*
 * Runs the applet from oracle.forms.engine.Main as a desktop program inside an AWT Frame. main
 * reads run.properties from the classpath, undoes a per-byte XOR, and derives the host, document
 * base and window size from it. If serverURL asks for it, main waits for LoginWindow to fill
 * loginData. It then flattens every property into a "key=value" string for a FrmEXErun instance
 * acting as the AppletStub, which parses them back for getParameter. The frame is shown before the
 * applet's init and start, and closing it stops, destroys and exits.
 */
package exe;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import oracle.forms.engine.Main;

public class FrmEXErun implements AppletStub {
  private Hashtable _properties;
  private Applet _applet;
  final static int size = 1024;
  public static volatile String loginData = "";
  public static String document_base_str = "";

  public FrmEXErun() {

  }


  /**
   * Splits each argument at its first '=', then switches the delimiter to '"' so the rest of the
   * string stays one token, and substring(1) drops the leading '='. For example "serverURL=/a?x=1"
   * gives key "serverURL" and value "/a?x=1", and "K=" gives an empty value. An argument with no
   * '=' throws, is printed and is skipped.
   */
  public FrmEXErun (String[] args, Applet applet) {
    _applet = applet;
    String key = "";
    String value = "";
    _properties = new Hashtable();
    for (int i=0; i<args.length; i++) {
      try {
        if (args[i] != null) {
          StringTokenizer st = new StringTokenizer (args[i], "=");
          key = st.nextToken();
          value = st.nextToken("\"").substring(1);
          _properties.put(key, value);
        }
      }
      catch (NoSuchElementException e) {
        System.out.printf("%s", key);
        e.printStackTrace();
      }
    }
  }

  public void appletResize(final int width, final int height) {
    _applet.resize(width, height);
  }
  public AppletContext getAppletContext() {
    return new MyAppletContext();
  }
  /**
   * Reads the "host" parameter, which main rewrites to host + CODEBASE + "/". If no URL can be
   * built, the process waits four seconds and exits with status 1, so null is never returned.
   */
  public URL getCodeBase() {
    URL url = null;
    String host = this.getParameter("host");
    if (host == null) {
      try {
        host = InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException e) {
        e.printStackTrace();
      }
    }
    try {
      url = new URL(host);
    }
    catch(Exception ex) {
      try {
         Thread.sleep(4000);
      } catch (Exception e) {}
      System.exit(1);
    }
    return url;
  }
  /**
   * Falls back to the code base when document_base_str is empty or cannot be parsed as a URL.
   */
  public URL getDocumentBase() {
    if (document_base_str != null && !document_base_str.equals("")) {

        try {
            return new URL(document_base_str);
        } catch (Exception e) {
            return this.getCodeBase();
        }
    }
    else
      return this.getCodeBase();

  }
  public String getParameter(String str) {
    return (String) _properties.get(str);
  }
  public boolean isActive() {
    return true;
  }
  
  public static void main(String[] args) throws Exception {
    final Main applet = new Main();
    Properties prop = new Properties();
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ByteArrayInputStream bais = null;
      InputStream is = applet.getClass().getResourceAsStream("run.properties");
      // run.properties is stored XOR-obfuscated with (pos*pos) % 31
      int c = -1; int decodepos=0;
      while ((c = is.read()) != -1) {
          // Because % binds tighter than ^, each byte is XORed with (pos*pos) % 31; for example,
          // position 7 uses 49 % 31 = 18.
          baos.write(c ^ (decodepos*decodepos) % 31);
          decodepos++;
      }
      byte[] inb = baos.toByteArray();
      prop.load(new ByteArrayInputStream(inb)); 
    }
    catch (IOException e) {}
    int i=0;
    // Keeps the raw host URL before "host" is rewritten below; it is later used to expand a
    // relative serverURL.
    URL hostUrl = new URL(prop.getProperty("host"));
    URL serverUrl = null;
    document_base_str="";
    try {
        serverUrl = new URL(prop.getProperty("host").replaceAll("/$", "") +
              prop.getProperty("serverURL"));
        document_base_str = prop.getProperty("host").replaceAll("/$", "") +
        serverUrl.getPath();
        document_base_str = document_base_str.substring(0, document_base_str.lastIndexOf("/")+1);
    }
    catch (Exception e) {
        document_base_str = "";
    }
    System.out.println("Document base: " + document_base_str);

    prop.setProperty("host", prop.getProperty("host").replaceAll("/$", "") +
            prop.getProperty("CODEBASE")+"/");
    int width = -1;
    int height = -1;
    try {
      // If either value is missing or not a number, both fall back to 1024x768, even when WIDTH
      // alone parsed.
      width = Integer.parseInt(prop.getProperty("WIDTH"));
      height = Integer.parseInt(prop.getProperty("HEIGHT"));
    }
    catch(Exception e) {
      width = 1024;
      height = 768;
    }
    // Counts the keys to size the argument array.
    Enumeration en = prop.keys();
    while (en.hasMoreElements()) {
      en.nextElement();
      i++;
    }
    String[] argsnew = new String[i];
    i=0;
    en = prop.keys();
    while (en.hasMoreElements()) {
      String key = (String) en.nextElement();
      // Only a serverURL (matched case-insensitively) that starts with '/' is rewritten. Its
      // leading '/' is replaced by the host URL text, so the host's own trailing slash is the only
      // separator.
      if (key.toLowerCase().equals("serverurl")
              && prop.get(key).toString().substring(0, 1).equals("/")) {
        if (prop.get(key).toString().contains("ASKUSERID")) {
            // Opens the dialog on the event thread while this thread polls every 100 ms; loginData
            // is volatile, so this loop sees the value the dialog writes.
            SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              LoginWindow lw = new LoginWindow();
              lw.setVisible(true);
            }
          });
            
          while (loginData.equals(""))  {
            try {
              Thread.sleep(100);
            } catch (Exception e) {
            }
          }
          // ASKUSERID becomes "user/password@server", and "&#38;" is turned back into '&'.
          argsnew[i] = key
                  + "="
                  + prop.get(key).toString()
                          .replaceAll("^/", hostUrl.toString())
                          .replaceAll("ifcfs=/", "ifcfs=" + hostUrl.toString())
                          .replace("ASKUSERID", loginData)
            		  .replaceAll("&#38;", "&");
        } else {
          argsnew[i] = key
                  + "="
                  + prop.get(key).toString()
                          .replaceAll("^/", hostUrl.toString())
                          .replaceAll("ifcfs=/", "ifcfs=" + hostUrl.toString())
		  		  .replaceAll("&#38;", "&");
        }
      }
      else {
        // Every other property, including the rewritten host, is passed unchanged.
        argsnew[i] = key + "=" + prop.get(key);
      }
      // keep the entered credentials out of the console output
      System.out.println(loginData.equals("") ? argsnew[i] : argsnew[i].replace(loginData, "****"));
      i++;
    }

    Frame dlg = new Frame("FrmJARloader");
    dlg.addWindowListener(new WindowAdapter() {
        // Stops and destroys the applet and waits a second before exiting with status 0.
        public void windowClosing(WindowEvent e) {
          applet.stop();
          applet.destroy();
          try {
            Thread.sleep(1000);
          } catch (Exception e1) {
          }
          System.exit(0);
		}
	});

    dlg.add("Center", applet);

    // define a stub to dynamically pass parameters to the Applet
    applet.setStub(new FrmEXErun(argsnew, applet));
    // launch the applet
    dlg.show();
    // Starts a timer that repeatedly shows a notice over this frame.
    new GuiHelper(60, dlg);
    System.out.println("applet init");
    applet.init();
    System.out.println("applet start");
    applet.start();
    System.out.println("applet pack");
    dlg.pack();
    // A zero or negative size parsed from the file keeps the size chosen by pack.
    if (width > 0 && height > 0)
     dlg.setSize(width, height);
    System.out.println("applet done");
  }

}
