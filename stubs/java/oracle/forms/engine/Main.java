/*
 * Stand-in for the forms runtime's applet: the launcher and the beans reach it, and the frame that
 * holds it. It runs no form.
 */
package oracle.forms.engine;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Frame;

public class Main extends Applet
{
  public Frame getFrame()
  {
    Container c = getParent();
    while (c != null && !(c instanceof Frame))
      c = c.getParent();
    return (Frame) c;
  }
}
