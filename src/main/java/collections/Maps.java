package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.KeyValue;

public final class Maps
{
  public static Map fromEntries(KeyValue[] entries)
  {
    Map map = new LinkedHashMap();
    for (KeyValue entry : entries) {
      map.put(entry.key, entry.value);
    }
    return map;
  }
}
