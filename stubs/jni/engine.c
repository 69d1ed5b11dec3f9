/*
 * Stand-in for the native game engine ("jlengine"), which is not in this repo and is not rebuilt.
 * It implements the native methods that the Java layer calls at run time. Each call prints one
 * line through Java's System.out: "engine: Class.method(args)", strings quoted, null as null.
 * Addresses it is handed (listeners, function pointers) are printed, never followed.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	char text[8192];
	size_t len;
	int args;
} Line;

static void add(Line *line, const char *fmt, ...)
{
	va_list ap;
	if (line->len >= sizeof(line->text)) {
		return;
	}
	va_start(ap, fmt);
	int n = vsnprintf(line->text + line->len, sizeof(line->text) - line->len, fmt, ap);
	va_end(ap);
	if (n > 0) {
		line->len += (size_t) n;
		if (line->len > sizeof(line->text) - 1) {
			line->len = sizeof(line->text) - 1;
		}
	}
}

/* Starts "engine: Class.method(" */
static void begin(Line *line, const char *name)
{
	line->len = 0;
	line->args = 0;
	add(line, "engine: %s(", name);
}

static void sep(Line *line)
{
	if (line->args++) {
		add(line, ", ");
	}
}

static void arg_long(Line *line, jlong value)
{
	sep(line);
	add(line, "%lld", (long long) value);
}

static void arg_double(Line *line, double value)
{
	sep(line);
	add(line, "%g", value);
}

static void arg_bool(Line *line, jboolean value)
{
	sep(line);
	add(line, "%s", value ? "true" : "false");
}

static void arg_string(JNIEnv *env, Line *line, jstring value)
{
	sep(line);
	if (value == NULL) {
		add(line, "null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	add(line, "\"%s\"", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

/* An object is printed as its toString(), unquoted. */
static void arg_object(JNIEnv *env, Line *line, jobject value)
{
	if (value == NULL) {
		sep(line);
		add(line, "null");
		return;
	}
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jstring text = (jstring) (*env)->CallStaticObjectMethod(env, cls, valueOf, value);
	sep(line);
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	add(line, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

/* Ends the line and prints it through System.out. */
static void end(JNIEnv *env, Line *line)
{
	add(line, ")");
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jclass printStream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line->text));
}

static void say(JNIEnv *env, const char *name)
{
	Line line;
	begin(&line, name);
	end(env, &line);
}

/* ---- com.fenvimex.jlengine.JLESystem ---- */

JNIEXPORT jboolean JNICALL Java_com_fenvimex_jlengine_JLESystem_Initialize(JNIEnv *env, jobject self,
		jobject activity, jint apiLevel, jstring localDir, jstring cacheDir, jstring sdcard,
		jstring extCacheDir, jstring pictureDir)
{
	Line line;
	begin(&line, "JLESystem.Initialize");
	arg_object(env, &line, activity);
	arg_long(&line, apiLevel);
	arg_string(env, &line, localDir);
	arg_string(env, &line, cacheDir);
	arg_string(env, &line, sdcard);
	arg_string(env, &line, extCacheDir);
	arg_string(env, &line, pictureDir);
	end(env, &line);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_fenvimex_jlengine_JLESystem_Terminate(JNIEnv *env, jobject self)
{
	say(env, "JLESystem.Terminate");
}

/* ---- com.fenvimex.jlengine.JNIUtil ---- */

JNIEXPORT void JNICALL Java_com_fenvimex_jlengine_JNIUtil_SendMessage(JNIEnv *env, jclass cls,
		jlong node, jlong func, jstring text)
{
	Line line;
	begin(&line, "JNIUtil.SendMessage");
	arg_long(&line, node);
	arg_long(&line, func);
	arg_string(env, &line, text);
	end(env, &line);
}

JNIEXPORT void JNICALL Java_com_fenvimex_jlengine_JNIUtil_SetDeviceInformation(JNIEnv *env, jclass cls,
		jstring systemVersion, jstring model)
{
	Line line;
	begin(&line, "JNIUtil.SetDeviceInformation");
	arg_string(env, &line, systemVersion);
	arg_string(env, &line, model);
	end(env, &line);
}

/* ---- com.fenvimex.animalcollections.GameApplication ---- */

JNIEXPORT jboolean JNICALL Java_com_fenvimex_animalcollections_GameApplication_InitializeJNI(JNIEnv *env, jobject self)
{
	say(env, "GameApplication.InitializeJNI");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_fenvimex_animalcollections_GameApplication_TerminateJNI(JNIEnv *env, jobject self)
{
	say(env, "GameApplication.TerminateJNI");
}

/* ---- com.fenvimex.jlengine.JLEAccelerometer ---- */

JNIEXPORT void JNICALL Java_com_fenvimex_jlengine_JLEAccelerometer_receiveAccelerationValues(JNIEnv *env, jclass cls,
		jfloat x, jfloat y, jfloat z)
{
	Line line;
	begin(&line, "JLEAccelerometer.receiveAccelerationValues");
	arg_double(&line, x);
	arg_double(&line, y);
	arg_double(&line, z);
	end(env, &line);
}

/* ---- com.fenvimex.util.ExternalStorageManager ---- */

JNIEXPORT void JNICALL Java_com_fenvimex_util_ExternalStorageManager_nativeInit(JNIEnv *env, jclass cls)
{
	say(env, "ExternalStorageManager.nativeInit");
}

JNIEXPORT void JNICALL Java_com_fenvimex_util_ExternalStorageManager_SetMounted(JNIEnv *env, jclass cls, jboolean mounted)
{
	Line line;
	begin(&line, "ExternalStorageManager.SetMounted");
	arg_bool(&line, mounted);
	end(env, &line);
}

/* ---- com.fenvimex.twitter.TwitterImpl ---- */

JNIEXPORT void JNICALL Java_com_fenvimex_twitter_TwitterImpl_sendTwitterResult(JNIEnv *env, jclass cls,
		jlong func, jlong param, jboolean ok)
{
	Line line;
	begin(&line, "TwitterImpl.sendTwitterResult");
	arg_long(&line, func);
	arg_long(&line, param);
	arg_bool(&line, ok);
	end(env, &line);
}
/* ---- com.fenvimex.animalcollections.InAppPurchase ---- */

/* The Java system property, or NULL when unset. */
static jstring property(JNIEnv *env, const char *name)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, name));
}

/* The market: system property engine.market, 1 (Google) when unset. */
JNIEXPORT jint JNICALL Java_com_fenvimex_animalcollections_InAppPurchase_getMarket(JNIEnv *env, jclass cls)
{
	int market = 1;
	jstring value = property(env, "engine.market");
	if (value != NULL) {
		const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
		market = atoi(chars);
		(*env)->ReleaseStringUTFChars(env, value, chars);
	}
	say(env, "InAppPurchase.getMarket");
	return market;
}

/* The purchase key: the bytes of system property engine.pass, empty when unset. */
JNIEXPORT jbyteArray JNICALL Java_com_fenvimex_animalcollections_InAppPurchase_getPass(JNIEnv *env, jclass cls)
{
	jstring value = property(env, "engine.pass");
	jbyteArray pass;
	if (value == NULL) {
		pass = (*env)->NewByteArray(env, 0);
	} else {
		const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
		jsize len = (jsize) strlen(chars);
		pass = (*env)->NewByteArray(env, len);
		(*env)->SetByteArrayRegion(env, pass, 0, len, (const jbyte *) chars);
		(*env)->ReleaseStringUTFChars(env, value, chars);
	}
	say(env, "InAppPurchase.getPass");
	return pass;
}

static void purchase_event(JNIEnv *env, const char *name, jstring productId)
{
	Line line;
	begin(&line, name);
	arg_string(env, &line, productId);
	end(env, &line);
}

JNIEXPORT void JNICALL Java_com_fenvimex_animalcollections_InAppPurchase_onPurchaseFail(JNIEnv *env, jclass cls, jstring productId)
{
	purchase_event(env, "InAppPurchase.onPurchaseFail", productId);
}

JNIEXPORT void JNICALL Java_com_fenvimex_animalcollections_InAppPurchase_onPurchaseCancel(JNIEnv *env, jclass cls, jstring productId)
{
	purchase_event(env, "InAppPurchase.onPurchaseCancel", productId);
}

JNIEXPORT void JNICALL Java_com_fenvimex_animalcollections_InAppPurchase_onPurchaseRefund(JNIEnv *env, jclass cls, jstring productId)
{
	purchase_event(env, "InAppPurchase.onPurchaseRefund", productId);
}

JNIEXPORT void JNICALL Java_com_fenvimex_animalcollections_InAppPurchase_onPurchaseSuccess(JNIEnv *env, jclass cls, jstring productId)
{
	purchase_event(env, "InAppPurchase.onPurchaseSuccess", productId);
}

/* ---- com.fenvimex.RenrenConnect.RenrenEvents ---- */

JNIEXPORT void JNICALL Java_com_fenvimex_RenrenConnect_RenrenEvents_OnLoginSucceed(JNIEnv *env, jclass cls)
{
	say(env, "RenrenEvents.OnLoginSucceed");
}

JNIEXPORT void JNICALL Java_com_fenvimex_RenrenConnect_RenrenEvents_OnLoginFailed(JNIEnv *env, jclass cls)
{
	say(env, "RenrenEvents.OnLoginFailed");
}

JNIEXPORT void JNICALL Java_com_fenvimex_RenrenConnect_RenrenEvents_OnPublishFeedSucceed(JNIEnv *env, jclass cls)
{
	say(env, "RenrenEvents.OnPublishFeedSucceed");
}

JNIEXPORT void JNICALL Java_com_fenvimex_RenrenConnect_RenrenEvents_OnPublishFeedFailed(JNIEnv *env, jclass cls)
{
	say(env, "RenrenEvents.OnPublishFeedFailed");
}

JNIEXPORT void JNICALL Java_com_fenvimex_RenrenConnect_RenrenEvents_OnPublishPhotoSucceed(JNIEnv *env, jclass cls)
{
	say(env, "RenrenEvents.OnPublishPhotoSucceed");
}

JNIEXPORT void JNICALL Java_com_fenvimex_RenrenConnect_RenrenEvents_OnPublishPhotoFailed(JNIEnv *env, jclass cls)
{
	say(env, "RenrenEvents.OnPublishPhotoFailed");
}

/* ---- com.fenvimex.facebook.FacebookImpl ---- */

JNIEXPORT void JNICALL Java_com_fenvimex_facebook_FacebookImpl_callNativeCallback(JNIEnv *env, jclass cls,
		jlong data, jint ret)
{
	Line line;
	begin(&line, "FacebookImpl.callNativeCallback");
	arg_long(&line, data);
	arg_long(&line, ret);
	end(env, &line);
}

JNIEXPORT void JNICALL Java_com_fenvimex_facebook_FacebookImpl_onCompleteGetRequest(JNIEnv *env, jclass cls,
		jlong data, jstring userId, jstring userName, jstring likedPageId)
{
	Line line;
	begin(&line, "FacebookImpl.onCompleteGetRequest");
	arg_long(&line, data);
	arg_string(env, &line, userId);
	arg_string(env, &line, userName);
	arg_string(env, &line, likedPageId);
	end(env, &line);
}

/* ---- com.fenvimex.WeiboConnect.WeiboEvents ---- */

JNIEXPORT void JNICALL Java_com_fenvimex_WeiboConnect_WeiboEvents_OnLoginSucceed(JNIEnv *env, jclass cls)
{
	say(env, "WeiboEvents.OnLoginSucceed");
}

JNIEXPORT void JNICALL Java_com_fenvimex_WeiboConnect_WeiboEvents_OnLoginFailed(JNIEnv *env, jclass cls)
{
	say(env, "WeiboEvents.OnLoginFailed");
}

JNIEXPORT void JNICALL Java_com_fenvimex_WeiboConnect_WeiboEvents_OnPublishFeedSucceed(JNIEnv *env, jclass cls)
{
	say(env, "WeiboEvents.OnPublishFeedSucceed");
}

JNIEXPORT void JNICALL Java_com_fenvimex_WeiboConnect_WeiboEvents_OnPublishFeedFailed(JNIEnv *env, jclass cls)
{
	say(env, "WeiboEvents.OnPublishFeedFailed");
}

JNIEXPORT void JNICALL Java_com_fenvimex_WeiboConnect_WeiboEvents_OnPublishPhotoSucceed(JNIEnv *env, jclass cls)
{
	say(env, "WeiboEvents.OnPublishPhotoSucceed");
}

JNIEXPORT void JNICALL Java_com_fenvimex_WeiboConnect_WeiboEvents_OnPublishPhotoFailed(JNIEnv *env, jclass cls)
{
	say(env, "WeiboEvents.OnPublishPhotoFailed");
}
