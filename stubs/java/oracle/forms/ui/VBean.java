/*
 * Stand-in for the forms runtime's bean base class: a Swing panel that keeps its handler, answers
 * false and null for properties it does not handle, and hands custom events to the handler.
 */
package oracle.forms.ui;

import javax.swing.JPanel;

import oracle.forms.handler.IHandler;
import oracle.forms.properties.ID;

public class VBean extends JPanel
{
  public static final ID FOCUS_EVENT = ID.registerProperty("FOCUS_EVENT");

  private IHandler m_handler;

  public void init(IHandler handler)
  {
    m_handler = handler;
  }

  public void destroy()
  {
  }

  public IHandler getHandler()
  {
    return m_handler;
  }

  public boolean setProperty(ID id, Object value)
  {
    return false;
  }

  public Object getProperty(ID id)
  {
    return null;
  }

  public void dispatchCustomEvent(CustomEvent event)
  {
    m_handler.setProperty(event.getEventName(), event);
  }
}
