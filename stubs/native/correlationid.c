/*
 * Plain stand-in for the native core, not the product's implementation: correlation ids.
 *
 * The cookie is a pointer to struct corr. Ids count up: each correlation takes the next number of a
 * process-wide counter ("Id-<process start, hex><number, hex>"), and newID appends a per-correlation
 * count ("<base>-1", "<base>-2", ...). The CorrelationID holds one reference and each thread
 * that has it active holds one more; disposeN drops the owner's and releases the global refs to
 * the Java object and its AuditSettings. One mutex guards all of it.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

#include "com_fenlefen_dwe_CorrelationID.h"

struct corr {
    int refs;
    unsigned long long next;   /* last number handed out by newID */
    int held;                  /* holdAudit depth */
    jobject self;              /* global ref, set when first made active */
    jobject settings;          /* global ref or NULL */
    char base[48];
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned long long counter;
static unsigned long start;
static __thread struct corr *current;

/* Called with the lock held. */
static void unref(struct corr *c)
{
    if (--c->refs == 0)
        free(c);
}

static struct corr *cookie_of(JNIEnv *env, jobject obj, int clear)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, "cookie", "J");
    if (f == NULL)
        return NULL;
    jlong v = (*env)->GetLongField(env, obj, f);
    if (clear)
        (*env)->SetLongField(env, obj, f, 0);
    return (struct corr *)(intptr_t)v;
}

static jlong construct(JNIEnv *env, jobject settings)
{
    struct corr *c = calloc(1, sizeof *c);
    if (c == NULL) {
        jclass e = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (e)
            (*env)->ThrowNew(env, e, "correlation id");
        return 0;
    }
    c->refs = 1;
    if (settings)
        c->settings = (*env)->NewGlobalRef(env, settings);
    pthread_mutex_lock(&lock);
    if (start == 0)
        start = (unsigned long)time(NULL);
    unsigned long long n = ++counter;
    pthread_mutex_unlock(&lock);
    snprintf(c->base, sizeof c->base, "Id-%08lx%016llx", start & 0xffffffffUL, n);
    return (jlong)(intptr_t)c;
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_CorrelationID_nativeConstruct0(JNIEnv *env, jclass cls)
{
    return construct(env, NULL);
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_CorrelationID_nativeConstruct1(JNIEnv *env, jclass cls, jobject settings)
{
    return construct(env, settings);
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_CorrelationID_getAuditSettings(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct corr *c = cookie_of(env, self, 0);
    jobject r = c && c->settings ? (*env)->NewLocalRef(env, c->settings) : NULL;
    pthread_mutex_unlock(&lock);
    return r;
}

static jstring base_id(JNIEnv *env, jobject self)
{
    char s[sizeof ((struct corr *)0)->base];
    pthread_mutex_lock(&lock);
    struct corr *c = cookie_of(env, self, 0);
    if (c)
        snprintf(s, sizeof s, "%s", c->base);
    pthread_mutex_unlock(&lock);
    return c ? (*env)->NewStringUTF(env, s) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_CorrelationID_toString(JNIEnv *env, jobject self)
{
    return base_id(env, self);
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_CorrelationID_getBaseID(JNIEnv *env, jobject self)
{
    return base_id(env, self);
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_dwe_CorrelationID_newID(JNIEnv *env, jobject self)
{
    char s[80];
    pthread_mutex_lock(&lock);
    struct corr *c = cookie_of(env, self, 0);
    if (c)
        snprintf(s, sizeof s, "%s-%llu", c->base, ++c->next);
    pthread_mutex_unlock(&lock);
    return c ? (*env)->NewStringUTF(env, s) : NULL;
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CorrelationID_disposeN(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct corr *c = cookie_of(env, self, 1);
    if (c) {
        if (c->self)
            (*env)->DeleteGlobalRef(env, c->self);
        if (c->settings)
            (*env)->DeleteGlobalRef(env, c->settings);
        c->self = c->settings = NULL;
        unref(c);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CorrelationID_holdAudit(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct corr *c = cookie_of(env, self, 0);
    if (c)
        c->held++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CorrelationID_resumeAudit(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct corr *c = cookie_of(env, self, 0);
    if (c && c->held > 0)
        c->held--;
    pthread_mutex_unlock(&lock);
}

/* Makes the correlation the calling thread's current one. */
static void make_current(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct corr *c = cookie_of(env, self, 0);
    if (c) {
        if (c->self == NULL)
            c->self = (*env)->NewGlobalRef(env, self);
        if (current != c) {
            c->refs++;
            if (current)
                unref(current);
            current = c;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CorrelationID_active(JNIEnv *env, jobject self)
{
    make_current(env, self);
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CorrelationID_activeInThread(JNIEnv *env, jobject self)
{
    make_current(env, self);
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CorrelationID_inactive(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct corr *c = cookie_of(env, self, 0);
    if (c && current == c) {
        current = NULL;
        unref(c);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_CorrelationID_getForThread(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jobject r = current && current->self ? (*env)->NewLocalRef(env, current->self) : NULL;
    pthread_mutex_unlock(&lock);
    return r;
}
