/*
 * Wraps an index, the activity and a shared Ref holder in a Runnable. Only index 1 does anything:
 * it reads a Display.Mode from the holder and makes its id the window's preferred display mode.
 * Every other index runs as a no-op.
 */
package helpers;

import android.view.Display;
import android.view.WindowManager;

import kotlin.jvm.internal.Ref;

import com.bralevo.koala_comics.MainActivity;

// A task that MainActivity runs on the UI thread, chosen by index.
public final class IndexedTask
  implements Runnable
{
  public final int index;
  public final MainActivity activity;
  public final Ref.ObjectRef holder;
  
  public IndexedTask(int index, MainActivity activity, Ref.ObjectRef holder)
  {
    this.index = index;
    this.activity = activity;
    this.holder = holder;
  }
  
  @Override
  public final void run()
  {
    if (index == 1)
    {
      // Applies the display mode that onResume picked.
      WindowManager.LayoutParams params = activity.getWindow().getAttributes();
      // By the time this runs, holder.element must already hold a Display.Mode. A null element
      // throws NullPointerException, and any other type throws ClassCastException.
      params.preferredDisplayModeId = ((Display.Mode) holder.element).getModeId();
      // Editing the params object has no effect until it is written back to the window here.
      activity.getWindow().setAttributes(params);
    }
  }
}
