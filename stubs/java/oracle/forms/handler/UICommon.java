/*
 * Stand-in for the forms runtime's UI handler: a bean sends messages back to the form through its
 * dispatcher.
 */
package oracle.forms.handler;

import oracle.forms.engine.Message;

public interface UICommon
{
  Dispatcher getDispatcher();

  interface Dispatcher
  {
    void onMessage(Message msg, int flags);
  }
}
