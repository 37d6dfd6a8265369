/*
 * Stand-in for the forms runtime's property ID (the runtime is a host program that cannot be had
 * here). Only the members this project calls: one ID per name, so beans may compare IDs with ==.
 */
package oracle.forms.properties;

import java.util.HashMap;
import java.util.Map;

public class ID
{
  private static final Map<String, ID> registry = new HashMap<>();

  public static final ID CUSTOM_PROPERTY = registerProperty("CUSTOM_PROPERTY");

  private final String name;
  private final int id;

  private ID(String name, int id)
  {
    this.name = name;
    this.id = id;
  }

  public static synchronized ID registerProperty(String name)
  {
    return registry.computeIfAbsent(name, n -> new ID(n, registry.size() + 1));
  }

  public String getName()
  {
    return name;
  }

  public int toID()
  {
    return id;
  }
}
