package com.bralevo.koala_comics;

import helpers.Texts;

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
      throw new SecurityException(Texts.concat("Invalid application signature: ", nativeGuardReport()));
    }
  }
}
