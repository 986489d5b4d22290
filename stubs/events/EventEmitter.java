// Stand-in for Flutter's event sink, the Dart side's end of an event stream.
package events;

public interface EventEmitter
{
  /**
   * Flutter's EventSink also has error and endOfStream.
   */
  void emit(Object event);
}
