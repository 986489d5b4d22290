/*
 * Launches the app inside the nested Launch test and reports the outcome. run executes Launch
 * through JUnitCore, so a launch failure becomes a Result rather than failing run itself. run then
 * prints Started or the first failure's exception.
 */
package com.bralevo.koala_comics;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's start, run by `mvn -q test -Dtest=AppStart`: prints what comes of launching the app.
public class AppStart
{
  // As Android does under Robolectric: the manifest's application is created, then its launcher activity.
  @RunWith(RobolectricTestRunner.class)
  public static class Launch
  {
    @Test
    public void launch()
    {
      Context context = RuntimeEnvironment.getApplication();
      // Asks the package manager for the launcher intent, as the home screen would. This gives
      // null when the manifest declares no launcher activity.
      Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      // setup drives the activity through create, start, resume and becoming visible. Any
      // exception thrown along the way fails Launch.
      Robolectric.buildActivity(MainActivity.class, launch).setup();
    }
  }
  
  @Test
  public void run()
  {
    Result result = JUnitCore.runClasses(Launch.class);
    // Reading get(0) relies on an unsuccessful result having at least one failure.
    System.out.println(result.wasSuccessful() ? "Started" : "Refused: " + result.getFailures().get(0).getException());
  }
}
