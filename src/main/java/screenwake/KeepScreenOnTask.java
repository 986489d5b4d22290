package screenwake;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;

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
    int defaultValue = MainActivity.DEFAULT_VALUE;
    Activity activity = this.activity;
    Intrinsics.checkNotNullParameter(activity, "this$0");
    if (keepScreenOn)
    {
      activity.getWindow().addFlags(128);
      return;
    }
    activity.getWindow().clearFlags(128);
  }
}
