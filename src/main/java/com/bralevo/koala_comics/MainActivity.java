/*
 * Connects the Dart side to native Android features over three channels. app_guard calls go to
 * handleMethodCall, which handles config decryption, URL and APK launching, request signing,
 * device info and a native runtime check. reader_status toggles keep-screen-on and volume-key
 * capture. volume_keys is an event stream whose emitter is stored only while Dart listens. The
 * volumeKeysEnabled flag and the volumeListener emitter are shared between the channel handlers
 * and onKeyDown/onKeyUp, and onResume separately raises the display refresh rate.
 */
package com.bralevo.koala_comics;

import calls.ChannelCall;

import events.EventEmitter;

import helpers.IndexedTask;

import host.HostActivity;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import results.CallResult;

import screenwake.KeepScreenOnTask;

import sequences.IterableSequence;

import text.DelimitedRanges;
import text.RangeIterator;
import text.StringOps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.Display;
import android.view.KeyEvent;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MainActivity
  extends HostActivity
{
  public static final int DEFAULT_VALUE = 0;
  public final String readerStatusChannel = "koala_comics/reader_status";
  public final String volumeKeysChannel = "koala_comics/volume_keys";
  public final String appGuardChannel = "koala_comics/app_guard";
  /**
   * decryptConfig hashes the UTF-8 bytes of this string with SHA-256 to form the AES key, so
   * changing it changes the key and invalidates every config encrypted with the old one.
   */
  public final String configKey = "CONFIG_KEY_PLACEHOLDER";
  /**
   * Written only by setVolumeKeysEnabled and read on every key event; it starts false, so volume
   * keys act normally until the Dart side turns capture on.
   */
  public boolean volumeKeysEnabled = false;
  /**
   * Non-null only between onListen and onCancel; the key handlers null-check it, so presses made
   * while capture is on but nobody listens are consumed without any event.
   */
  public EventEmitter volumeListener;
  
  // Joins the Dart side's three channels to this activity.
  @Override
  public final void configureChannels()
  {
    this.callHandlers.put(this.appGuardChannel, (call, result) -> handleMethodCall(this, call, result));
    this.callHandlers.put(this.readerStatusChannel, (call, result) ->
    {
      // A missing or non-boolean "enabled" argument counts as false.
      boolean enabled = Boolean.TRUE.equals(call.argument("enabled"));
      if ("setKeepScreenOn".equals(call.method)) {
        // Window flags are changed on the UI thread, so the change is posted as a task instead of
        // being applied directly here.
        runOnUiThread(new KeepScreenOnTask(enabled, this));
      } else if ("setVolumeKeysEnabled".equals(call.method)) {
        this.volumeKeysEnabled = enabled;
      } else {
        // Returns early so success is not sent as well; each call gets exactly one reply.
        result.notImplemented();
        return;
      }
      result.success(null);
    });
    this.streamHandlers.put(this.volumeKeysChannel, new StreamHandler()
    {
      @Override
      public void onListen(Object arguments, EventEmitter events)
      {
        volumeListener = events;
      }
      
      @Override
      public void onCancel(Object arguments)
      {
        volumeListener = null;
      }
    });
  }
  
  /**
   * Dispatches app_guard calls by method name, and every path sends exactly one reply. Most
   * branches catch their own exceptions and reply with a default value, while decryptConfig
   * failures become a decrypt_failed error. A null or unknown method falls through to
   * notImplemented.
   */
  public static void handleMethodCall(MainActivity activity, ChannelCall call, CallResult result)
    throws NoSuchAlgorithmException
  {
    Intrinsics.checkNotNullParameter(activity, "activity");
    Intrinsics.checkNotNullParameter(call, "call");
    String methodName = call.method;
    if (methodName != null) {
      // Matches on the name's hash first, then each case confirms with equals, because different
      // strings can share a hash; a mismatch breaks out to notImplemented.
      switch (methodName.hashCode())
      {
      case -1992447185:
      {
        if (!methodName.equals("decryptConfig")) {
          break;
        }
        String config = (String) call.argument("config");
        if (config == null) {
          // Missing arguments become empty strings instead of null, so any problem surfaces inside
          // decryptConfig and is caught below as decrypt_failed.
          config = "";
        }
        String iv = (String) call.argument("iv");
        if (iv == null) {
          iv = "";
        }
        try
        {
          result.success(activity.decryptConfig(config, iv));
          return;
        }
        catch (Exception e)
        {
          result.error("decrypt_failed", e.getMessage(), null);
          return;
        }
      }
      case -1263203643:
      {
        // Stays false for a blank URL or when startActivity throws, for example when no app can
        // handle the URI.
        boolean opened = false;
        if (!methodName.equals("openUrl")) {
          break;
        }
        String url = (String) call.argument("url");
        if (url == null) {
          url = "";
        }
        if (!StringsKt.isBlank(url))
        {
          try
          {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intrinsics.checkNotNullExpressionValue(intent, "Intent(Intent.ACTION_VIE\u2026t.FLAG_ACTIVITY_NEW_TASK)");
            activity.startActivity(intent);
            opened = true;
          }
          catch (Exception e) {}
        }
        result.success(Boolean.valueOf(opened));
        return;
      }
      case 3530173:
      {
        if (!methodName.equals("sign")) {
          break;
        }
        String bodyHash = (String) call.argument("bodyHash");
        // Lowercased with Locale.ROOT so a hex digest compares the same whatever its case and the
        // device locale; a missing bodyHash becomes an empty string.
        String hash = (bodyHash == null ? "" : bodyHash).toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(hash, "toLowerCase(...)");
        String payload = activity.nativeGuardPayload(activity);
        String[] delimiters = { "|" };
        Intrinsics.checkNotNullParameter(payload, "<this>");
        String delim = delimiters[0];
        // The native payload is a '|'-separated list of fields.
        List parts;
        if (delim.length() == 0)
        {
          DelimitedRanges delimited = StringOps.rangesDelimitedBy(payload, delimiters, false, 0);
          IterableSequence ranges = new IterableSequence(delimited);
          ArrayList pieces = new ArrayList(CollectionsKt.collectionSizeOrDefault(ranges, 10));
          parts = pieces;
          Iterator iterator = ranges.iterator();
          while (true)
          {
            RangeIterator rangeIterator = (RangeIterator) iterator;
            if (!rangeIterator.hasNext()) {
              break;
            }
            IntRange range = rangeIterator.next();
            Intrinsics.checkNotNullParameter(range, "range");
            int end = range.getLast() + 1;
            pieces.add(payload.subSequence(range.getFirst(), end).toString());
          }
        }
        else
        {
          // Collects the text between successive '|' characters, so "a|b||c" gives
          // ["a","b","","c"], a trailing '|' adds a final empty piece, and a payload without '|'
          // becomes a one-element list.
          int index = StringsKt.indexOf(payload, delim, 0, false);
          if (index != -1)
          {
            ArrayList pieces = new ArrayList(10);
            int start = 0;
            do
            {
              pieces.add(payload.subSequence(start, index).toString());
              start = delim.length() + index;
              index = StringsKt.indexOf(payload, delim, start, false);
            } while (index != -1);
            pieces.add(payload.subSequence(start, payload.length()).toString());
            parts = pieces;
          }
          else
          {
            parts = CollectionsKt.listOf(payload.toString());
          }
        }
        // An empty map is the failure reply, sent when the payload is empty, has fewer than six
        // fields, or native code returns an empty token.
        Map response = MapsKt.emptyMap();
        if ((payload.length() != 0) && (parts.size() >= 6))
        {
          // Seconds come from integer division, so 12,345,678 ms gives "v1|12345|" followed by the
          // lowercased body hash; the token is created over this exact string.
          String nonce = "v1|" + String.valueOf(System.currentTimeMillis() / 1000L) + "|" + hash;
          String token = activity.nativeCreateGuardToken(activity, nonce);
          if (token.length() != 0) {
            // Payload fields 0 to 5 map in order to package, cert, version, device, installer and
            // integrity, and any fields past the sixth are ignored.
            response = MapsKt.mapOf(new Pair[] { new Pair("nonce", nonce), new Pair("token", token), new Pair("package", parts.get(0)), new Pair("cert", parts.get(1)), new Pair("version", parts.get(2)), new Pair("device", parts.get(3)), new Pair("installer", parts.get(4)), new Pair("integrity", parts.get(5)) });
          }
        }
        result.success(response);
        return;
      }
      case 780852260:
      {
        if (!methodName.equals("deviceInfo")) {
          break;
        }
        String packageName = activity.getPackageName();
        Intrinsics.checkNotNullExpressionValue(packageName, "packageName");
        String packageLower = packageName.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(packageLower, "toLowerCase(...)");
        String certHash;
        try
        {
          byte[] certBytes = null;
          Signature[] signers;
          // API 28 and later read signingInfo, while older versions use the signatures array. Only
          // the first signer's certificate is hashed, and no signer or any lookup failure leaves
          // certHash empty.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
          {
            SigningInfo signingInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            if (signingInfo != null) {
              signers = signingInfo.getApkContentsSigners();
            } else {
              signers = null;
            }
          }
          else
          {
            signers = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
          }
          if (signers != null)
          {
            Signature signature;
            if (signers.length == 0) {
              signature = null;
            } else {
              signature = signers[0];
            }
            if (signature != null) {
              certBytes = signature.toByteArray();
            }
          }
          if (certBytes != null) {
            certHash = sha256Hex(certBytes);
          } else {
            certHash = "";
          }
        }
        catch (Exception e)
        {
          certHash = "";
        }
        // Stays 0 if the lookup fails; on API 28 and later the long version code is cast to int,
        // keeping its low 32 bits.
        int versionCode = 0;
        try
        {
          PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = (int) packageInfo.getLongVersionCode();
          } else {
            versionCode = packageInfo.versionCode;
          }
        }
        catch (Exception e) {}
        // Stays "unknown" when ANDROID_ID is null or the lookup throws.
        String androidId = "unknown";
        try
        {
          String secureId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
          if (secureId != null) {
            androidId = secureId;
          }
        }
        catch (Exception e) {}
        Charset charset = Charsets.UTF_8;
        // Only the SHA-256 of "androidId|package" is sent, never the raw id, and the digest
        // differs per app package on the same device.
        byte[] deviceBytes = (androidId + "|" + packageLower).getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(deviceBytes, "getBytes(...)");
        String deviceHash = sha256Hex(deviceBytes);
        // Hashes "package|versionCode|certHash", such as "com.x|12|<cert hex>", so a change in any
        // of the three, including a failed cert lookup that leaves it empty, gives a different
        // digest.
        byte[] integrityBytes = (packageLower + "|" + versionCode + "|" + certHash).getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(integrityBytes, "getBytes(...)");
        String integrityHash = sha256Hex(integrityBytes);
        Pair packageEntry = new Pair("package", packageLower);
        String versionName;
        try
        {
          versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
          if (versionName == null) {
            versionName = "";
          }
        }
        catch (Exception e)
        {
          versionName = "";
        }
        Pair versionNameEntry = new Pair("versionName", versionName);
        Pair versionCodeEntry = new Pair("versionCode", Integer.valueOf(versionCode));
        Pair certEntry = new Pair("cert", certHash);
        String installer;
        try
        {
          String installingPackageName;
          // API 30 and later use getInstallSourceInfo and older versions use
          // getInstallerPackageName; a null installer or a thrown lookup both give an empty
          // string.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            installingPackageName = activity.getPackageManager().getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName();
          } else {
            installingPackageName = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
          }
          installer = (installingPackageName == null ? "" : installingPackageName).toLowerCase(Locale.ROOT);
          Intrinsics.checkNotNullExpressionValue(installer, "toLowerCase(...)");
        }
        catch (Exception e)
        {
          installer = "";
        }
        Pair installerEntry = new Pair("installer", installer);
        Pair deviceEntry = new Pair("device", deviceHash);
        Pair integrityEntry = new Pair("integrity", integrityHash);
        // Build fields are lowercased with Locale.ROOT so the substring checks below ignore case
        // and behave the same under every device locale.
        String fingerprint = Build.FINGERPRINT;
        Intrinsics.checkNotNullExpressionValue(fingerprint, "FINGERPRINT");
        String fingerprintLower = fingerprint.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(fingerprintLower, "toLowerCase(...)");
        String model = Build.MODEL;
        Intrinsics.checkNotNullExpressionValue(model, "MODEL");
        String modelLower = model.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(modelLower, "toLowerCase(...)");
        String product = Build.PRODUCT;
        Intrinsics.checkNotNullExpressionValue(product, "PRODUCT");
        String productLower = product.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(productLower, "toLowerCase(...)");
        String hardware = Build.HARDWARE;
        Intrinsics.checkNotNullExpressionValue(hardware, "HARDWARE");
        String hardwareLower = hardware.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(hardwareLower, "toLowerCase(...)");
        // Heuristic based on well-known emulator build properties.
        boolean isEmulator = fingerprintLower.startsWith("generic") || StringsKt.contains(fingerprintLower, "emulator", false) || StringsKt.contains(modelLower, "emulator", false)
          || StringsKt.contains(modelLower, "android sdk built for", false) || StringsKt.contains(productLower, "sdk", false) || StringsKt.contains(hardwareLower, "goldfish", false)
          || StringsKt.contains(hardwareLower, "ranchu", false);
        Pair emulatorEntry = new Pair("isEmulator", Boolean.valueOf(isEmulator));
        // The reply always has these eight keys; each failed lookup above shows up only as its
        // fallback value.
        result.success(MapsKt.mapOf(new Pair[] { packageEntry, versionNameEntry, versionCodeEntry, certEntry, installerEntry, deviceEntry, integrityEntry, emulatorEntry }));
        return;
      }
      case 900412033:
      {
        if (!methodName.equals("installApk")) {
          break;
        }
        String path = (String) call.argument("path");
        if (path == null) {
          path = "";
        }
        // True means the install screen was launched, not that the package was installed; a blank
        // path, a missing file or any exception gives false.
        boolean installed = false;
        if (!StringsKt.isBlank(path))
        {
          try
          {
            File file = new File(path);
            if (file.exists())
            {
              // The authority is the package name plus ".fileprovider" and must match a provider
              // declared for the app, otherwise getUriForFile throws and the reply is false.
              Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
              Intent intent = new Intent("android.intent.action.VIEW");
              intent.setDataAndType(uri, "application/vnd.android.package-archive");
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              // Lets the receiving installer read the content URI, which it otherwise could not
              // open.
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              activity.startActivity(intent);
              installed = true;
            }
          }
          catch (Exception e)
          {
            installed = false;
          }
        }
        result.success(Boolean.valueOf(installed));
        return;
      }
      case 1909410832:
        if (!methodName.equals("runtimeCheck")) {
          break;
        }
        // The native result string is passed back to Dart unchanged.
        result.success(activity.nativeRuntimeCheck(activity));
        return;
      default:
        break;
      }
    }
    result.notImplemented();
  }
  
  /**
   * Turns the 32-byte digest into 64 lowercase hex characters; %02x formats a Byte as unsigned
   * 8-bit, so a byte of -1 becomes "ff" and 10 becomes "0a".
   */
  public static String sha256Hex(byte[] data)
    throws NoSuchAlgorithmException
  {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
    StringBuilder sb = new StringBuilder(digest.length * 2);
    for (int i = 0; i < digest.length; i++)
    {
      sb.append(String.format("%02x", digest[i]));
    }
    String hex = sb.toString();
    Intrinsics.checkNotNullExpressionValue(hex, "sb.toString()");
    return hex;
  }
  
  /**
   * Derives a 32-byte key as the SHA-256 of configKey, so AES runs with a 256-bit key. Both
   * arguments are Base64, and the decoded IV must be 16 bytes for CBC. A wrong key or corrupt data
   * usually fails at the padding check in doFinal. Every exception propagates to the caller, and
   * the plaintext is decoded as UTF-8.
   */
  public final String decryptConfig(String config, String iv)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    Charset charset = Charsets.UTF_8;
    byte[] keyBytes = this.configKey.getBytes(charset);
    Intrinsics.checkNotNullExpressionValue(keyBytes, "getBytes(...)");
    byte[] key = digest.digest(keyBytes);
    byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);
    byte[] data = Base64.decode(config, Base64.DEFAULT);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));
    byte[] plain = cipher.doFinal(data);
    Intrinsics.checkNotNullExpressionValue(plain, "cipher.doFinal(data)");
    return new String(plain, charset);
  }
  
  // While enabled, the volume keys are forwarded to the reader instead of changing the volume.
  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Returning true consumes the key so the system volume does not change. Holding a key repeats
    // onKeyDown, and each repeat emits again.
    if (this.volumeKeysEnabled)
    {
      if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
      {
        EventEmitter listener = this.volumeListener;
        if (listener != null) {
          listener.emit("up");
        }
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
      {
        EventEmitter listener = this.volumeListener;
        if (listener != null) {
          listener.emit("down");
        }
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public final boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // The matching key-up is consumed too, so the default handling never sees half of the press;
    // nothing is emitted here.
    if (this.volumeKeysEnabled && ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))) {
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }
  
  // Switches to the highest refresh rate available at the current resolution.
  @Override
  public final void onResume()
  {
    super.onResume();
    try
    {
      Display display;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        display = getDisplay();
      } else {
        display = getWindowManager().getDefaultDisplay();
      }
      if (display != null)
      {
        Display.Mode currentMode = display.getMode();
        if (currentMode != null)
        {
          // Held in a Ref so the posted task can read the chosen mode after this method returns.
          Ref.ObjectRef bestMode = new Ref.ObjectRef();
          bestMode.element = currentMode;
          Display.Mode[] supportedModes = display.getSupportedModes();
          Intrinsics.checkNotNullExpressionValue(supportedModes, "display.supportedModes");
          for (Display.Mode candidate : supportedModes)
          {
            // Only modes with the same physical resolution and a strictly higher rate win, and
            // ties keep the earlier mode. With a current mode of 1080x2400 at 60 Hz and same-size
            // modes at 90 and 120 plus a smaller one at 144, the result is 120.
            if ((candidate.getPhysicalWidth() == currentMode.getPhysicalWidth())
              && (candidate.getPhysicalHeight() == currentMode.getPhysicalHeight())
              && (candidate.getRefreshRate() > ((Display.Mode) bestMode.element).getRefreshRate())) {
              bestMode.element = candidate;
            }
          }
          // Posts work to the UI thread only when a better mode was found; any failure in this
          // block is ignored and resume goes on normally.
          if (((Display.Mode) bestMode.element).getModeId() != currentMode.getModeId()) {
            runOnUiThread(new IndexedTask(1, this, bestMode));
          }
        }
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * An empty result is taken as failure by the sign branch, which then replies with an empty map.
   */
  private final native String nativeCreateGuardToken(Context context, String nonce);
  
  /**
   * The result is expected to hold at least six '|'-separated fields, or sign treats it as
   * failure.
   */
  private final native String nativeGuardPayload(Context context);
  
  private final native String nativeRuntimeCheck(Context context);
}
