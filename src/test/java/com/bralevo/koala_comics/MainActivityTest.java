/*
 * Drives MainActivity's handlers directly. call builds the activity on first use and packs
 * alternating keys and values into an argument map. It then invokes the handler registered for the
 * channel and captures what the CallResult receives. Expected values are recomputed in the tests
 * themselves (SHA-256 hashes, an AES decryption, an HMAC token) or read from Robolectric shadows
 * for started intents, window flags and display modes.
 */
package com.bralevo.koala_comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import calls.ChannelCall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

import results.CallResult;

// Drives the activity's channels as the Dart side would, behind the licence check (a plain Application).
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainActivityTest
{
  /**
   * Runs once when the class loads, before any test. If the library cannot be found,
   * System.loadLibrary throws UnsatisfiedLinkError and every test in the class fails.
   */
  static
  {
    System.loadLibrary("signature_guard");
  }
  
  /**
   * JUnit makes a new test instance for each test method, so this starts as null and every test
   * gets its own activity.
   */
  private MainActivity activity;
  
  private Object call(String channel, String method, Object... keysAndValues) throws Exception
  {
    if (activity == null) {
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }
    Map arguments = new HashMap();
    // keysAndValues must have an even length, because an odd count reads past the end and throws.
    // For example, ("url", " ") becomes {url= }.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      arguments.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    // The one-element array lets the anonymous CallResult hand back its answer. "unanswered"
    // remains only if the handler does not answer before onMethodCall returns.
    Object[] answer = { "unanswered" };
    // A channel name with no registered handler gets null from the map and throws
    // NullPointerException here.
    activity.callHandlers.get(channel).onMethodCall(new ChannelCall(method, arguments), new CallResult()
    {
      public void success(Object result)
      {
        answer[0] = result;
      }
      
      public void error(String code, String message, Object details)
      {
        // Only the code is kept, so tests compare against strings such as "error decrypt_failed".
        answer[0] = "error " + code;
      }
      
      public void notImplemented()
      {
        answer[0] = "notImplemented";
      }
    });
    return answer[0];
  }
  
  /**
   * Delegates to the activity's own hex helper, so expected hashes use the same encoding as the
   * replies.
   */
  private static String sha256Hex(String text) throws Exception
  {
    return MainActivity.sha256Hex(text.getBytes(StandardCharsets.UTF_8));
  }
  
  @Test
  public void deviceInfoDescribesThePackageAndDevice() throws Exception
  {
    Map info = (Map) call("koala_comics/app_guard", "deviceInfo");
    String androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
    // Comparing the keySet's string fixes both the key names and their order, so the reply map has
    // to keep insertion order.
    assertEquals("[package, versionName, versionCode, cert, installer, device, integrity, isEmulator]", info.keySet().toString());
    assertEquals("com.bralevo.koala_comics", info.get("package"));
    // device is the hex SHA-256 of the Android ID (or "unknown" when it is null), joined to the
    // package by a bar.
    assertEquals(sha256Hex((androidId == null ? "unknown" : androidId) + "|com.bralevo.koala_comics"), info.get("device"));
    // integrity is the hex SHA-256 of package, versionCode and cert joined by bars, with the parts
    // taken from the same reply.
    assertEquals(sha256Hex("com.bralevo.koala_comics|" + info.get("versionCode") + "|" + info.get("cert")), info.get("integrity"));
    assertEquals(false, info.get("isEmulator"));
    ShadowBuild.setHardware("ranchu");
    // Changing the hardware to ranchu flips isEmulator on the very next call, so the answer is
    // computed on each call.
    assertEquals(true, ((Map) call("koala_comics/app_guard", "deviceInfo")).get("isEmulator"));
  }
  
  @Test
  public void decryptConfigDecryptsWithTheConfigKeyAndFailsOnBadInput() throws Exception
  {
    // Derives the AES key the same way the handler must: the SHA-256 digest of a UTF-8 string,
    // giving 32 bytes, used with CBC and PKCS5 padding.
    byte[] key = MessageDigest.getInstance("SHA-256").digest("CONFIG_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
    byte[] iv = new byte[16];
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    // config and iv both travel as Base64 text, and the DEFAULT flag adds line breaks that the
    // handler has to accept.
    String config = Base64.encodeToString(cipher.doFinal("{\"a\":1}".getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    assertEquals("{\"a\":1}", call("koala_comics/app_guard", "decryptConfig", "config", config, "iv", Base64.encodeToString(iv, Base64.DEFAULT)));
    // Input that cannot be decoded or decrypted must come back as the decrypt_failed error, not as
    // a thrown exception.
    assertEquals("error decrypt_failed", call("koala_comics/app_guard", "decryptConfig", "config", "bad", "iv", "bad"));
  }
  
  @Test
  public void openUrlStartsAViewIntentUnlessBlank() throws Exception
  {
    // A whitespace-only URL answers false and starts no activity.
    assertEquals(false, call("koala_comics/app_guard", "openUrl", "url", " "));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // A URL that is not blank answers true and starts a VIEW intent carrying the URL unchanged.
    assertEquals(true, call("koala_comics/app_guard", "openUrl", "url", "https://example.com/a"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://example.com/a", intent.getDataString());
  }
  
  @Test
  public void installApkStartsTheInstallerForAnExistingFile() throws Exception
  {
    // A real temp file passes the existence check, while the .missing suffix names a path that
    // does not exist.
    File apk = File.createTempFile("update", ".apk");
    assertEquals(false, call("koala_comics/app_guard", "installApk", "path", apk.getPath() + ".missing"));
    assertEquals(true, call("koala_comics/app_guard", "installApk", "path", apk.getPath()));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // The expected Uri is the content scheme, the package's fileprovider authority, then the
    // file's absolute path.
    assertEquals("content://com.bralevo.koala_comics.fileprovider" + apk.getAbsolutePath(), intent.getDataString());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    // Masking checks the read-grant flag whatever other flags the intent carries.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    apk.delete();
  }
  
  @Test
  public void signAnswersANonceTokenAndThePayloadFields() throws Exception
  {
    Map info = (Map) call("koala_comics/app_guard", "deviceInfo");
    Map signed = (Map) call("koala_comics/app_guard", "sign", "bodyHash", "ABC123");
    String nonce = (String) signed.get("nonce");
    // The nonce is "v1", a number and the lowercased body hash joined by bars, so ABC123 appears
    // as abc123.
    assertTrue(nonce, nonce.matches("v1\\|\\d+\\|abc123"));
    Mac mac = Mac.getInstance("HmacSHA256");
    // The token must be the lowercase hex HMAC-SHA256 of the whole nonce, recomputed here under
    // the same key string.
    mac.init(new SecretKeySpec("GUARD_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    StringBuilder token = new StringBuilder();
    for (byte b : mac.doFinal(nonce.getBytes(StandardCharsets.UTF_8))) {
      token.append(String.format("%02x", b));
    }
    assertEquals(token.toString(), signed.get("token"));
    for (String field : new String[] { "package", "cert", "device", "installer", "integrity" }) {
      // sign must echo these fields exactly as deviceInfo reports them, and the field name serves
      // as the assertion message.
      assertEquals(field, info.get(field), signed.get(field));
    }
    // version is the versionCode as a string, whatever type deviceInfo reports it as.
    assertEquals(String.valueOf(info.get("versionCode")), signed.get("version"));
  }
  
  @Test
  public void runtimeCheckReportsAndUnknownMethodsAreNotImplemented() throws Exception
  {
    // Under Robolectric, all three checks report 0 in this bar-joined form.
    assertEquals("root=0|debugger=0|hook=0", call("koala_comics/app_guard", "runtimeCheck"));
    assertEquals("notImplemented", call("koala_comics/app_guard", "unknown"));
    // Both channels answer notImplemented for a method they do not know.
    assertEquals("notImplemented", call("koala_comics/reader_status", "unknown"));
  }
  
  @Test
  public void setKeepScreenOnSetsAndClearsTheWindowFlag() throws Exception
  {
    assertNull(call("koala_comics/reader_status", "setKeepScreenOn", "enabled", true));
    // The flag is read back from the window's attributes, so enabling it must add
    // FLAG_KEEP_SCREEN_ON there and disabling it must clear it.
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertNull(call("koala_comics/reader_status", "setKeepScreenOn", "enabled", false));
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
  
  @Test
  public void volumeKeysGoToTheStreamOnlyWhileEnabled() throws Exception
  {
    List events = new ArrayList();
    assertNull(call("koala_comics/reader_status", "setVolumeKeysEnabled", "enabled", false));
    // Passing events::add as the emitter puts every emitted event into the list.
    activity.streamHandlers.get("koala_comics/volume_keys").onListen(null, events::add);
    // While the keys are disabled, onKeyDown returns false and the key is not consumed.
    assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    assertNull(call("koala_comics/reader_status", "setVolumeKeysEnabled", "enabled", true));
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    // Key-up is consumed too but emits nothing, so only the two key-downs appear, as up and down.
    assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
    assertEquals("[up, down]", events.toString());
    activity.streamHandlers.get("koala_comics/volume_keys").onCancel(null);
    // Cancelling the stream must reset volumeListener to null.
    assertNull(activity.volumeListener);
  }
  
  @Test
  public void onResumePicksTheFastestModeAtTheCurrentResolution() throws Exception
  {
    // Uses the default display's current size, so modes 7 and 9 match it and mode 8 is one pixel
    // wider.
    Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
    int width = current.getPhysicalWidth();
    int height = current.getPhysicalHeight();
    // Of the modes at the current size, 120 Hz beats 90 Hz, and 144 Hz is passed over because its
    // width differs.
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, current, new Display.Mode(7, width, height, 120f),
      new Display.Mode(8, width + 1, height, 144f), new Display.Mode(9, width, height, 90f));
    // A new activity is built after the modes are set, so that its onResume sees them.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(7, activity.getWindow().getAttributes().preferredDisplayModeId);
  }
}
