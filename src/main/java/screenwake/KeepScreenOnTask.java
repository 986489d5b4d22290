/*
 * Applies or clears FLAG_KEEP_SCREEN_ON on the activity's window. The reader_status handler
 * creates it with the requested state and posts it to the UI thread, so the window changes there.
 */
package screenwake;

import kotlin.jvm.internal.Intrinsics;

import android.view.WindowManager;

import com.bralevo.koala_comics.MainActivity;

public final class KeepScreenOnTask
  implements Runnable
{
  public final boolean keepScreenOn;
  public final MainActivity activity;
  
  public KeepScreenOnTask(boolean keepScreenOn, MainActivity activity)
  {
    this.keepScreenOn = keepScreenOn;
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    Intrinsics.checkNotNullParameter(activity, "activity");
    if (keepScreenOn)
    {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      return;
    }
    // Clearing the flag lets the screen time out normally again.
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
