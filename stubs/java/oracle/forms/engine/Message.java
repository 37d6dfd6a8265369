/*
 * Stand-in for the forms runtime's message to the form: a type, a handler id and property values.
 */
package oracle.forms.engine;

import java.util.LinkedHashMap;
import java.util.Map;

public class Message
{
  private final byte type;
  private final int handlerId;
  private final Map<Integer, Object> values = new LinkedHashMap<>();

  public Message(byte type, int flags, int handlerId)
  {
    this.type = type;
    this.handlerId = handlerId;
  }

  public void add(int propertyId, Object value)
  {
    values.put(propertyId, value);
  }

  public String toString()
  {
    return "message type " + type + " handler " + handlerId + " " + values;
  }
}
