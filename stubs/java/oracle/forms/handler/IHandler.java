/*
 * Stand-in for the forms runtime's bean handler interface: only the members this project calls.
 */
package oracle.forms.handler;

import java.applet.Applet;

import oracle.forms.properties.ID;

public interface IHandler
{
  Applet getApplet();

  boolean setProperty(ID id, Object value);
}
