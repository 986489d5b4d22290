// Stand-in for Flutter's method call: a method name and its arguments.
package calls;

import java.util.Map;

public final class ChannelCall
{
  public final String method;
  public final Map arguments;
  
  public ChannelCall(String method, Map arguments)
  {
    this.method = method;
    this.arguments = arguments;
  }
  
  public final Object argument(String key)
  {
    // When arguments is null this throws, whereas Flutter's MethodCall.argument returns null.
    return arguments.get(key);
  }
}
