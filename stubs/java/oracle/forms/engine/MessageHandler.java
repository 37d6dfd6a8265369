/*
 * Stand-in for the forms runtime's message handler: the id that a message back to the form names.
 */
package oracle.forms.engine;

public interface MessageHandler
{
  int getHandlerId();
}
