/*
 * Plain stand-in for the native core, not the product's implementation: the runtime monitoring
 * log writes each message as one line to standard error.
 */
#include <stdio.h>

#include "com_fenlefen_reporting_rtm_MonitoringLogger.h"

static const char *chars(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c)
{
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_fenlefen_reporting_rtm_MonitoringLogger_log(JNIEnv *env, jclass cls,
        jint type, jint severity, jlong timeStamp, jstring message, jstring filterOrIp, jstring messageId)
{
    const char *msg = chars(env, message);
    const char *filter = chars(env, filterOrIp);
    const char *id = chars(env, messageId);
    fprintf(stderr, "rtm type=%d severity=%d time=%lld filter=%s id=%s %s\n", (int)type, (int)severity,
            (long long)timeStamp, filter ? filter : "-", id ? id : "-", msg ? msg : "");
    fflush(stderr);
    release(env, message, msg);
    release(env, filterOrIp, filter);
    release(env, messageId, id);
}
