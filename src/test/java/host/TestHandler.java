/*
 * Stands in for the forms runtime in tests. Beans get a Main applet with no layout, each custom
 * event they send is recorded by property name, and messages passed through the dispatcher are
 * collected under the handler's lock, waking any waiting thread.
 */
package host;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import oracle.forms.engine.Main;
import oracle.forms.engine.Message;
import oracle.forms.engine.MessageHandler;
import oracle.forms.handler.IHandler;
import oracle.forms.handler.UICommon;
import oracle.forms.properties.ID;
import oracle.forms.ui.CustomEvent;

/** The runtime's part in tests: a Main applet with no layout, recording events and messages. */
public class TestHandler implements IHandler, MessageHandler, UICommon
{
  public final Main applet = new Main();
  public final List<String> events = new ArrayList<>();
  public final List<Message> messages = new ArrayList<>();

  public TestHandler()
  {
    // Without a layout, components keep exactly the bounds a bean gives them.
    applet.setLayout(null);
  }

  public Applet getApplet()
  {
    return applet;
  }

  public synchronized boolean setProperty(ID id, Object value)
  {
    // Only CustomEvent values are recorded; every other set is accepted and dropped.
    if (value instanceof CustomEvent)
      events.add(id.getName());
    return true;
  }

  public int getHandlerId()
  {
    return 7;
  }

  /** The first component of the type in the container's tree, or null. */
  public static <T> T find(Container c, Class<T> type)
  {
    for (Component child : c.getComponents())
    {
      // Depth first: a match inside a child is found before any later sibling.
      T found = type.isInstance(child) ? type.cast(child)
              : child instanceof Container ? find((Container) child, type) : null;
      if (found != null)
        return found;
    }
    return null;
  }

  public Dispatcher getDispatcher()
  {
    // Locks the handler, as setProperty does; notifyAll wakes a test that is waiting on the
    // handler for a message.
    return (msg, flags) -> { synchronized (this) { messages.add(msg); notifyAll(); } };
  }
}
