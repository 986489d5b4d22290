// Stand-in for Flutter's method call result, the answer to the Dart side.
package results;

public interface CallResult
{
  void success(Object result);
  
  void error(String code, String message, Object details);
  
  void notImplemented();
}
