/*
 * Stand-in for the forms runtime's custom event, which a bean dispatches to the form.
 */
package oracle.forms.ui;

import java.util.EventObject;

import oracle.forms.handler.IHandler;
import oracle.forms.properties.ID;

public class CustomEvent extends EventObject
{
  private final ID eventName;

  public CustomEvent(IHandler handler, ID eventName)
  {
    super(handler);
    this.eventName = eventName;
  }

  public ID getEventName()
  {
    return eventName;
  }
}
