/*
 * Loads the signature_guard native library when the class is first initialised, then, after the
 * host's own startup, asks native code to verify the app and aborts launch with a
 * SecurityException carrying the native guard report if verification fails.
 */
package com.bralevo.koala_comics;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import app.HostApplication;

public final class KoalaApplication extends HostApplication
{
  private final native String nativeGuardReport();
  
  private final native boolean nativeVerifyApp(Context context);
  
  static
  {
    System.loadLibrary("signature_guard");
  }
  
  @Override
  public final void onCreate()
  {
    super.onCreate();
    if (!nativeVerifyApp(this)) {
      throw new SecurityException(Intrinsics.stringPlus("Invalid application signature: ", nativeGuardReport()));
    }
  }
}
