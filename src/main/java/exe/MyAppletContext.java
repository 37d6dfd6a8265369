package exe;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The context of the one applet that the launcher hosts: images and audio clips by URL, documents
 * shown in the desktop's browser, the status line on the console, and streams kept by key.
 */
public class MyAppletContext implements AppletContext {
  // Static, as FrmEXErun makes a new context on every getAppletContext call.
  private static Hashtable streams = new Hashtable();

  /**
   * Browsers that cannot play a clip still get a clip object from the platform.
   */
  public AudioClip getAudioClip(URL url) {
    return Applet.newAudioClip(url);
  }
  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }
  // The launcher knows no applet names.
  public Applet getApplet(String name) {
    return null;
  }
  public Enumeration getApplets() {
    // Always empty, like getApplet, since no applet names are known.
    return new Vector().elements();
  }
  public void showDocument(URL url) {
    try {
      // Without a desktop browser, as on a headless machine, the URL is only printed. A URL that
      // is no valid URI fails in toURI and is caught below.
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        Desktop.getDesktop().browse(url.toURI());
      else
        System.out.println("Document: " + url);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  public void showDocument(URL url, String target) {
    // The target frame is ignored, so every document opens the same way.
    showDocument(url);
  }
  public void showStatus(String status) {
    System.out.println(status);
  }
  public void setStream(String key, InputStream stream) {
    // Hashtable takes no null values, so a null stream removes the key instead. A null key throws
    // NullPointerException either way.
    if (stream == null)
      streams.remove(key);
    else
      streams.put(key, stream);
  }
  public InputStream getStream(String key) {
    return (InputStream) streams.get(key);
  }
  public Iterator getStreamKeys() {
    // Because the table is static, these are the keys set through every context.
    return streams.keySet().iterator();
  }
}
