/*
 * A short example that plays the forms runtime's part for one bean (the runtime cannot be had
 * here): a Frame holds the stand-in Main applet, the bean sits in it, and each line read from
 * standard input sets (NAME=value) or gets (NAME) one of the bean's properties.
 */
package host;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import java.awt.Frame;

import oracle.forms.engine.Main;
import oracle.forms.engine.MessageHandler;
import oracle.forms.handler.IHandler;
import oracle.forms.handler.UICommon;
import oracle.forms.properties.ID;
import oracle.forms.ui.CustomEvent;
import oracle.forms.ui.VBean;

public class BeanHost implements IHandler, MessageHandler, UICommon
{
  private final Main applet;

  public BeanHost(Main applet)
  {
    this.applet = applet;
  }

  public Applet getApplet()
  {
    return applet;
  }

  public boolean setProperty(ID id, Object value)
  {
    if (value instanceof CustomEvent)
      System.out.println("event " + id.getName());
    return true;
  }

  public int getHandlerId()
  {
    return 1;
  }

  public Dispatcher getDispatcher()
  {
    return (msg, flags) -> System.out.println(msg);
  }

  public static void main(String[] args) throws Exception
  {
    Main applet = new Main();
    applet.setLayout(null);
    Frame frame = new Frame(args[0]);
    frame.add(applet);
    frame.setSize(640, 480);
    frame.setVisible(true);

    VBean bean = (VBean) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    applet.add(bean);
    bean.init(new BeanHost(applet));

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; )
    {
      int eq = line.indexOf('=');
      if (eq < 0)
        System.out.println(line + " = " + bean.getProperty(ID.registerProperty(line.trim())));
      else
        System.out.println(line + " -> " + bean.setProperty(ID.registerProperty(line.substring(0, eq).trim()),
                                                           line.substring(eq + 1)));
      applet.validate();
      applet.repaint();
    }
    System.exit(0);
  }
}
