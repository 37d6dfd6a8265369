/*
 * Tests FrmEXErun as the applet stub and the LoginWindow. The first test builds a stub from
 * name=value arguments and checks what a Main applet reads through it: parameters, code base, the
 * document base with its fallback, and the stream table of MyAppletContext. The second test clicks
 * the login button on the event thread. It checks that empty fields are tinted, and that the login
 * is stored as user/password@server only once all three fields are filled.
 */
package exe;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import host.TestHandler;
import oracle.forms.engine.Main;

class FrmEXErunTest
{
  @Test
  void stubHandsSettingsToApplet() throws Exception
  {
    Main applet = new Main();
    FrmEXErun stub = new FrmEXErun(new String[] {
        "host=http://forms.local:8888/forms/java/",
        "serverURL=/forms/lservlet?ifcfs=/forms/frmservlet?config=x",
        "WIDTH=800" }, applet);
    applet.setStub(stub);

    // The value keeps its own '=' and '?' characters, so only the first '=' splits name from
    // value.
    assertEquals("/forms/lservlet?ifcfs=/forms/frmservlet?config=x", applet.getParameter("serverURL"));
    assertEquals("800", applet.getParameter("WIDTH"));
    // A name not among the arguments answers null.
    assertNull(applet.getParameter("HEIGHT"));
    assertEquals(new URL("http://forms.local:8888/forms/java/"), applet.getCodeBase());

    // An empty or unparseable document base falls back to the code base.
    FrmEXErun.document_base_str = "";
    assertEquals(applet.getCodeBase(), applet.getDocumentBase());
    FrmEXErun.document_base_str = "not a url";
    assertEquals(applet.getCodeBase(), applet.getDocumentBase());
    FrmEXErun.document_base_str = "http://forms.local:8888/forms/";
    assertEquals(new URL("http://forms.local:8888/forms/"), applet.getDocumentBase());

    assertTrue(applet.getAppletContext() instanceof MyAppletContext);
    InputStream in = new ByteArrayInputStream(new byte[1]);
    // set and get go through separate getAppletContext calls, so the stream round-trips only
    // because the contexts share one table.
    applet.getAppletContext().setStream("k", in);
    assertSame(in, applet.getAppletContext().getStream("k"));
    assertEquals("k", applet.getAppletContext().getStreamKeys().next());
    // Setting a null stream removes the key.
    applet.getAppletContext().setStream("k", null);
    assertNull(applet.getAppletContext().getStream("k"));
    applet.showStatus("status line");
  }

  @Test
  void loginNeedsAllThreeFields() throws Exception
  {
    // loginData is static, so it is reset to keep an earlier run from leaking in.
    FrmEXErun.loginData = "";
    LoginWindow[] lw = new LoginWindow[1];
    // The window is built on the event thread; the one-slot array carries it out of the lambda.
    SwingUtilities.invokeAndWait(() -> lw[0] = new LoginWindow());
    LoginWindow w = lw[0];
    Color red = new Color(255, 200, 200);

    w.username.setText("scott");
    SwingUtilities.invokeAndWait(() -> TestHandler.find(w, JButton.class).doClick());
    // With password and server empty, the click stores nothing, tints only the empty fields and
    // leaves the window open.
    assertEquals("", FrmEXErun.loginData);
    assertNotEquals(red, w.username.getBackground());
    assertEquals(red, w.passwd.getBackground());
    assertEquals(red, w.server.getBackground());
    assertTrue(w.isVisible());

    w.passwd.setText("tiger");
    w.server.setText("orcl");
    SwingUtilities.invokeAndWait(() -> TestHandler.find(w, JButton.class).doClick());
    assertEquals("scott/tiger@orcl", FrmEXErun.loginData);
    assertFalse(w.isVisible());
    w.dispose();
  }
}
