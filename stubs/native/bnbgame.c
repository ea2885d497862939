/*
 * Stand-in for the native game (libbnbgame.so): the natives of JniBnBHelper. It prints what the
 * Java side hands it, also to the file that BNB_NATIVE_LOG names when it is set, and gives plain
 * values for GetString1 and GetString2.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void report(const char *format, ...) {
    va_list args;
    va_start(args, format);
    vprintf(format, args);
    va_end(args);
    fflush(stdout);
    const char *path = getenv("BNB_NATIVE_LOG");
    if (path != NULL) {
        FILE *log = fopen(path, "a");
        if (log != NULL) {
            va_start(args, format);
            vfprintf(log, format, args);
            va_end(args);
            fclose(log);
        }
    }
}

JNIEXPORT jstring JNICALL Java_com_weltatro_ttppt_JniBnBHelper_GetString1(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "bnb-string-1");
}

JNIEXPORT jstring JNICALL Java_com_weltatro_ttppt_JniBnBHelper_GetString2(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "bnb-string-2");
}

JNIEXPORT void JNICALL Java_com_weltatro_ttppt_JniBnBHelper_IAPResult(JNIEnv *env, jclass cls, jint productId, jint result) {
    report("native game: IAPResult(%d, %d)\n", productId, result);
}

JNIEXPORT void JNICALL Java_com_weltatro_ttppt_JniBnBHelper_ShareResult(JNIEnv *env, jclass cls, jint result) {
    report("native game: ShareResult(%d)\n", result);
}

JNIEXPORT void JNICALL Java_com_weltatro_ttppt_JniBnBHelper_ReturnRedeemResult(JNIEnv *env, jclass cls, jint productId) {
    report("native game: ReturnRedeemResult(%d)\n", productId);
}

JNIEXPORT void JNICALL Java_com_weltatro_ttppt_JniBnBHelper_ReturnNettime(JNIEnv *env, jclass cls, jstring netTime) {
    const char *text = (*env)->GetStringUTFChars(env, netTime, NULL);
    report("native game: ReturnNettime(%s)\n", text);
    (*env)->ReleaseStringUTFChars(env, netTime, text);
}
