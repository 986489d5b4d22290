// Stand-in for Flutter's activity and its method and event channels (Flutter's engine can't run on
// the JVM): handlers are kept by channel name, and the caller plays the Dart side.
package host;

import android.app.Activity;
import android.os.Bundle;

import calls.ChannelCall;

import events.EventEmitter;

import java.util.HashMap;
import java.util.Map;

import results.CallResult;

public class HostActivity
  extends Activity
{
  public final Map<String, CallHandler> callHandlers = new HashMap<>();
  public final Map<String, StreamHandler> streamHandlers = new HashMap<>();
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    configureChannels();
  }
  
  /**
   * This stub's hook is empty, unlike Flutter's configureFlutterEngine, which by default registers
   * the generated plugins.
   */
  public void configureChannels() {}
  
  public interface CallHandler
  {
    void onMethodCall(ChannelCall call, CallResult result) throws Exception;
  }
  
  public interface StreamHandler
  {
    void onListen(Object arguments, EventEmitter events);
    
    void onCancel(Object arguments);
  }
}
