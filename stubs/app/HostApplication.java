// Stand-in for Flutter's application class.
package app;

import android.app.Application;

public class HostApplication
  extends Application {}
