/*
 * Plain stand-in for the native core, not the product's implementation: native modules.
 *
 * The stand-in knows no native module types. loadN gives a module a cookie (a pointer to struct
 * module) that records its type name; configure records how many fields the module's map had;
 * destroy frees the record and clears the cookie. defaultCookie is the process-wide root record,
 * which is never freed.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "com_fenlefen_dwe_NativeModule.h"

struct module {
    char *type;
    jint entries;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct module root;

static jfieldID cookie_field(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "cookie", "J");
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_NativeModule_configure(JNIEnv *env, jobject self, jobject config)
{
    jint n = 0;
    if (config) {
        jmethodID size = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, config), "size", "()I");
        if (size == NULL)
            return;
        n = (*env)->CallIntMethod(env, config, size);
        if ((*env)->ExceptionCheck(env))
            return;
    }
    jfieldID f = cookie_field(env, self);
    if (f == NULL)
        return;
    pthread_mutex_lock(&lock);
    struct module *m = (struct module *)(intptr_t)(*env)->GetLongField(env, self, f);
    if (m)
        m->entries = n;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_fenlefen_dwe_NativeModule_isType(JNIEnv *env, jobject self, jstring name)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_NativeModule_loadN(JNIEnv *env, jobject self, jobject parent, jstring name)
{
    jfieldID f = cookie_field(env, self);
    if (f == NULL)
        return;
    const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    char *type = s ? strdup(s) : NULL;
    if (s)
        (*env)->ReleaseStringUTFChars(env, name, s);
    pthread_mutex_lock(&lock);
    struct module *m = (struct module *)(intptr_t)(*env)->GetLongField(env, self, f);
    if (m == NULL) {
        m = calloc(1, sizeof *m);
        if (m)
            (*env)->SetLongField(env, self, f, (jlong)(intptr_t)m);
    }
    if (m) {
        free(m->type);
        m->type = type;
    } else {
        free(type);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_NativeModule_defaultCookie(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)&root;
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_NativeModule_destroy(JNIEnv *env, jobject self)
{
    jfieldID f = cookie_field(env, self);
    if (f == NULL)
        return;
    pthread_mutex_lock(&lock);
    struct module *m = (struct module *)(intptr_t)(*env)->GetLongField(env, self, f);
    (*env)->SetLongField(env, self, f, 0);
    if (m && m != &root) {
        free(m->type);
        free(m);
    }
    pthread_mutex_unlock(&lock);
}
