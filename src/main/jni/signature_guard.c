/* signature_guard: the app's native checks of its signing certificate, its payload and token, and its runtime. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* The release certificate hash and the guard key are not in this tree: placeholders that no build matches. */
static const char RELEASE_CERT_SHA256[] = "RELEASE_CERT_SHA256_PLACEHOLDER";
static const char GUARD_KEY[] = "GUARD_KEY_PLACEHOLDER";
static char report[128] = "not verified";

/* Calls an instance method (static when target is a class) that answers an object; NULL on any failure. */
static jobject call(JNIEnv *env, jobject target, int isStatic, const char *name, const char *sig, ...)
{
  if (target == NULL) {
    return NULL;
  }
  jclass cls = isStatic ? (jclass) target : (*env)->GetObjectClass(env, target);
  jmethodID method = isStatic ? (*env)->GetStaticMethodID(env, cls, name, sig) : (*env)->GetMethodID(env, cls, name, sig);
  jobject answer = NULL;
  va_list args;
  va_start(args, sig);
  if (method != NULL) {
    answer = isStatic ? (*env)->CallStaticObjectMethodV(env, cls, method, args) : (*env)->CallObjectMethodV(env, target, method, args);
  }
  va_end(args);
  if ((*env)->ExceptionCheck(env))
  {
    (*env)->ExceptionClear(env);
    return NULL;
  }
  return answer;
}

static jobject field(JNIEnv *env, jobject target, const char *name, const char *sig)
{
  return target == NULL ? NULL : (*env)->GetObjectField(env, target, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, target), name, sig));
}

static int sdkInt(JNIEnv *env)
{
  jclass version = (*env)->FindClass(env, "android/os/Build$VERSION");
  return (*env)->GetStaticIntField(env, version, (*env)->GetStaticFieldID(env, version, "SDK_INT", "I"));
}

/* Copies a Java string into out (256 bytes), lower-cased when asked; "" for null. */
static void copy(JNIEnv *env, jstring string, char *out, int lower)
{
  out[0] = 0;
  if (string != NULL)
  {
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(out, 256, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
  }
  for (; lower && *out; out++) {
    *out = (*out >= 'A' && *out <= 'Z') ? *out + 32 : *out;
  }
}

static jbyteArray bytes(JNIEnv *env, const char *text)
{
  jbyteArray array = (*env)->NewByteArray(env, strlen(text));
  (*env)->SetByteArrayRegion(env, array, 0, strlen(text), (const jbyte *) text);
  return array;
}

/* MainActivity.sha256Hex of data into out; "" when data is null. */
static void sha256Hex(JNIEnv *env, jbyteArray data, char *out)
{
  jclass activity = (*env)->FindClass(env, "com/bralevo/koala_comics/MainActivity");
  copy(env, data == NULL ? NULL : call(env, activity, 1, "sha256Hex", "([B)Ljava/lang/String;", data), out, 0);
}

static jobject packageInfo(JNIEnv *env, jobject context, int flags)
{
  jobject manager = call(env, context, 0, "getPackageManager", "()Landroid/content/pm/PackageManager;");
  jobject name = call(env, context, 0, "getPackageName", "()Ljava/lang/String;");
  return call(env, manager, 0, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;", name, flags);
}

/* The SHA-256 hex of the app's first signing certificate, as deviceInfo computes it. */
static void certHash(JNIEnv *env, jobject context, char *out)
{
  jobjectArray signers;
  if (sdkInt(env) >= 28) {
    signers = call(env, field(env, packageInfo(env, context, 134217728), "signingInfo", "Landroid/content/pm/SigningInfo;"), 0,
      "getApkContentsSigners", "()[Landroid/content/pm/Signature;");
  } else {
    signers = field(env, packageInfo(env, context, 64), "signatures", "[Landroid/content/pm/Signature;");
  }
  jobject first = (signers == NULL || (*env)->GetArrayLength(env, signers) == 0) ? NULL : (*env)->GetObjectArrayElement(env, signers, 0);
  sha256Hex(env, call(env, first, 0, "toByteArray", "()[B"), out);
}

JNIEXPORT jboolean JNICALL Java_com_bralevo_koala_1comics_KoalaApplication_nativeVerifyApp(JNIEnv *env, jobject self, jobject context)
{
  char cert[256];
  certHash(env, context, cert);
  snprintf(report, sizeof report, *cert ? "certificate %s" : "no signing certificate found", cert);
  return *cert && strcmp(cert, RELEASE_CERT_SHA256) == 0;
}

JNIEXPORT jstring JNICALL Java_com_bralevo_koala_1comics_KoalaApplication_nativeGuardReport(JNIEnv *env, jobject self)
{
  return (*env)->NewStringUTF(env, report);
}

/* package|cert|version|device|installer|integrity, each as deviceInfo computes it; "" without a package. */
JNIEXPORT jstring JNICALL Java_com_bralevo_koala_1comics_MainActivity_nativeGuardPayload(JNIEnv *env, jobject self, jobject context)
{
  char pkg[256], cert[256], androidId[256], installer[256], device[256], integrity[256], text[1536];
  int sdk = sdkInt(env);
  jstring name = call(env, context, 0, "getPackageName", "()Ljava/lang/String;");
  jobject info = packageInfo(env, context, 0);
  if (name == NULL || info == NULL) {
    return (*env)->NewStringUTF(env, "");
  }
  copy(env, name, pkg, 1);
  certHash(env, context, cert);
  jclass infoClass = (*env)->GetObjectClass(env, info);
  int version = sdk >= 28 ? (int) (*env)->CallLongMethod(env, info, (*env)->GetMethodID(env, infoClass, "getLongVersionCode", "()J"))
    : (*env)->GetIntField(env, info, (*env)->GetFieldID(env, infoClass, "versionCode", "I"));
  jclass secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
  jobject resolver = call(env, context, 0, "getContentResolver", "()Landroid/content/ContentResolver;");
  copy(env, call(env, secure, 1, "getString", "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;", resolver,
    (*env)->NewStringUTF(env, "android_id")), androidId, 0);
  jobject manager = call(env, context, 0, "getPackageManager", "()Landroid/content/pm/PackageManager;");
  if (sdk >= 30) {
    copy(env, call(env, call(env, manager, 0, "getInstallSourceInfo", "(Ljava/lang/String;)Landroid/content/pm/InstallSourceInfo;", name), 0,
      "getInstallingPackageName", "()Ljava/lang/String;"), installer, 1);
  } else {
    copy(env, call(env, manager, 0, "getInstallerPackageName", "(Ljava/lang/String;)Ljava/lang/String;", name), installer, 1);
  }
  snprintf(text, sizeof text, "%s|%s", *androidId ? androidId : "unknown", pkg);
  sha256Hex(env, bytes(env, text), device);
  snprintf(text, sizeof text, "%s|%d|%s", pkg, version, cert);
  sha256Hex(env, bytes(env, text), integrity);
  snprintf(text, sizeof text, "%s|%s|%d|%s|%s|%s", pkg, cert, version, device, installer, integrity);
  return (*env)->NewStringUTF(env, text);
}

/* Lower-case hex HMAC-SHA256 of the nonce, keyed with the guard key; "" on failure. */
JNIEXPORT jstring JNICALL Java_com_bralevo_koala_1comics_MainActivity_nativeCreateGuardToken(JNIEnv *env, jobject self, jobject context, jstring nonce)
{
  char hex[65] = "";
  jstring algorithm = (*env)->NewStringUTF(env, "HmacSHA256");
  jclass keyClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
  jobject key = (*env)->NewObject(env, keyClass, (*env)->GetMethodID(env, keyClass, "<init>", "([BLjava/lang/String;)V"), bytes(env, GUARD_KEY), algorithm);
  jobject mac = call(env, (*env)->FindClass(env, "javax/crypto/Mac"), 1, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Mac;", algorithm);
  if (mac == NULL || nonce == NULL) {
    return (*env)->NewStringUTF(env, "");
  }
  (*env)->CallVoidMethod(env, mac, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, mac), "init", "(Ljava/security/Key;)V"), key);
  jbyteArray digest = call(env, mac, 0, "doFinal", "([B)[B", call(env, nonce, 0, "getBytes", "()[B"));
  if (digest != NULL && (*env)->GetArrayLength(env, digest) == 32)
  {
    jbyte raw[32];
    (*env)->GetByteArrayRegion(env, digest, 0, 32, raw);
    for (int i = 0; i < 32; i++) {
      sprintf(hex + 2 * i, "%02x", (unsigned char) raw[i]);
    }
  }
  return (*env)->NewStringUTF(env, hex);
}

/* 1 when a line of the file holds one of the needles, or (with a NULL second needle) when the value after it is not 0. */
static int found(const char *path, const char *needle, const char *other)
{
  char line[1024];
  int hit = 0;
  FILE *file = fopen(path, "r");
  while (file != NULL && !hit && fgets(line, sizeof line, file) != NULL)
  {
    char *at = strstr(line, needle);
    hit = other != NULL ? (at != NULL || strstr(line, other) != NULL) : (at != NULL && atoi(at + strlen(needle)) != 0);
  }
  if (file != NULL) {
    fclose(file);
  }
  return hit;
}

JNIEXPORT jstring JNICALL Java_com_bralevo_koala_1comics_MainActivity_nativeRuntimeCheck(JNIEnv *env, jobject self, jobject context)
{
  char text[64];
  int root = access("/system/bin/su", F_OK) == 0 || access("/system/xbin/su", F_OK) == 0 || access("/sbin/su", F_OK) == 0;
  snprintf(text, sizeof text, "root=%d|debugger=%d|hook=%d", root, found("/proc/self/status", "TracerPid:", NULL),
    found("/proc/self/maps", "frida", "xposed"));
  return (*env)->NewStringUTF(env, text);
}
