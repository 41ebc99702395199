/*
 * Plain stand-in for the native core, not the product's implementation: a growing byte buffer
 * (ContentBuffer), sources over it (NativeContentSource) and read cursors (dwe.InputStream).
 *
 * Cookies are pointers. A ContentBuffer and each NativeContentSource cookie point to the same
 * struct buf and hold one reference each; a cursor holds one more. The bytes are freed when the
 * last reference goes. One mutex guards all buffers, references and cookie swaps.
 */
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "com_fenlefen_dwe_ContentBuffer.h"
#include "com_fenlefen_dwe_NativeContentSource.h"
#include "com_fenlefen_dwe_InputStream.h"

struct buf {
    int refs;
    unsigned char *data;
    size_t len, cap;
};

struct cursor {
    struct buf *buf;
    size_t pos;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c)
        (*env)->ThrowNew(env, c, msg);
}

/* Called with the lock held. */
static void unref(struct buf *b)
{
    if (--b->refs == 0) {
        free(b->data);
        free(b);
    }
}

static jlong get_cookie(JNIEnv *env, jobject obj)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, "cookie", "J");
    return f ? (*env)->GetLongField(env, obj, f) : 0;
}

/* Reads the cookie field and sets it to 0; called with the lock held. */
static jlong take_cookie(JNIEnv *env, jobject obj)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, "cookie", "J");
    jlong v = 0;
    if (f) {
        v = (*env)->GetLongField(env, obj, f);
        (*env)->SetLongField(env, obj, f, 0);
    }
    return v;
}

/* Array region check as java.io streams do it; 0 if an exception was thrown. */
static int check_region(JNIEnv *env, jbyteArray a, jint off, jint len)
{
    if (a == NULL) {
        throw_new(env, "java/lang/NullPointerException", NULL);
        return 0;
    }
    if (off < 0 || len < 0 || len > (*env)->GetArrayLength(env, a) - off) {
        throw_new(env, "java/lang/IndexOutOfBoundsException", NULL);
        return 0;
    }
    return 1;
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_ContentBuffer_initN(JNIEnv *env, jclass cls)
{
    struct buf *b = calloc(1, sizeof *b);
    if (b == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "content buffer");
        return 0;
    }
    b->refs = 1;
    return (jlong)(intptr_t)b;
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_ContentBuffer_write(JNIEnv *env, jobject self, jbyteArray data, jint off, jint len)
{
    if (!check_region(env, data, off, len))
        return;
    pthread_mutex_lock(&lock);
    struct buf *b = (struct buf *)(intptr_t)get_cookie(env, self);
    if (b == NULL) {
        pthread_mutex_unlock(&lock);
        throw_new(env, "java/io/IOException", "content buffer is disposed");
        return;
    }
    if (b->len + (size_t)len > b->cap) {
        size_t cap = b->cap ? b->cap * 2 : 4096;
        while (cap < b->len + (size_t)len)
            cap *= 2;
        unsigned char *d = realloc(b->data, cap);
        if (d == NULL) {
            pthread_mutex_unlock(&lock);
            throw_new(env, "java/lang/OutOfMemoryError", "content buffer");
            return;
        }
        b->data = d;
        b->cap = cap;
    }
    (*env)->GetByteArrayRegion(env, data, off, len, (jbyte *)b->data + b->len);
    b->len += (size_t)len;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_dwe_ContentBuffer_asSource(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct buf *b = (struct buf *)(intptr_t)get_cookie(env, self);
    if (b)
        b->refs++;
    pthread_mutex_unlock(&lock);
    if (b == NULL) {
        throw_new(env, "java/lang/IllegalStateException", "content buffer is disposed");
        return NULL;
    }
    jclass c = (*env)->FindClass(env, "com/fenlefen/dwe/NativeContentSource");
    jmethodID ctor = c ? (*env)->GetMethodID(env, c, "<init>", "(J)V") : NULL;
    jobject src = ctor ? (*env)->NewObject(env, c, ctor, (jlong)(intptr_t)b) : NULL;
    if (src == NULL) {
        pthread_mutex_lock(&lock);
        unref(b);
        pthread_mutex_unlock(&lock);
    }
    return src;
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_ContentBuffer_disposeN(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct buf *b = (struct buf *)(intptr_t)take_cookie(env, self);
    if (b)
        unref(b);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_NativeContentSource_buffer(JNIEnv *env, jobject self)
{
    /* The content is already in memory. */
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_NativeContentSource_getLength(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct buf *b = (struct buf *)(intptr_t)get_cookie(env, self);
    jlong len = b ? (jlong)b->len : 0;
    pthread_mutex_unlock(&lock);
    return len;
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_NativeContentSource_getInputStreamN(JNIEnv *env, jobject self)
{
    struct cursor *cur = calloc(1, sizeof *cur);
    if (cur == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "content cursor");
        return 0;
    }
    pthread_mutex_lock(&lock);
    struct buf *b = (struct buf *)(intptr_t)get_cookie(env, self);
    if (b)
        b->refs++;
    pthread_mutex_unlock(&lock);
    if (b == NULL) {
        free(cur);
        throw_new(env, "java/io/IOException", "content source is purged");
        return 0;
    }
    cur->buf = b;
    return (jlong)(intptr_t)cur;
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_NativeContentSource_purgeN(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct buf *b = (struct buf *)(intptr_t)take_cookie(env, self);
    if (b)
        unref(b);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_NativeContentSource_willwriteN(JNIEnv *env, jobject self, jobject os)
{
    /* A hint only: nothing to prepare. */
}

/* Copies up to len bytes from the cursor into dst (array) or *one; -1 at the end, -2 if closed. */
static jint cursor_read(JNIEnv *env, jobject self, jbyteArray dst, jint off, jint len, unsigned char *one)
{
    jint n;
    pthread_mutex_lock(&lock);
    struct cursor *cur = (struct cursor *)(intptr_t)get_cookie(env, self);
    if (cur == NULL) {
        n = -2;
    } else if (cur->pos >= cur->buf->len) {
        n = -1;
    } else {
        size_t left = cur->buf->len - cur->pos;
        n = left < (size_t)len ? (jint)left : len;
        if (dst)
            (*env)->SetByteArrayRegion(env, dst, off, n, (jbyte *)cur->buf->data + cur->pos);
        else
            *one = cur->buf->data[cur->pos];
        cur->pos += (size_t)n;
    }
    pthread_mutex_unlock(&lock);
    if (n == -2)
        throw_new(env, "java/io/IOException", "stream is closed");
    return n;
}

JNIEXPORT jint JNICALL Java_com_fenlefen_dwe_InputStream_read__(JNIEnv *env, jobject self)
{
    unsigned char c;
    jint n = cursor_read(env, self, NULL, 0, 1, &c);
    return n == 1 ? (jint)c : -1;
}

JNIEXPORT jint JNICALL Java_com_fenlefen_dwe_InputStream_read___3BII(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
    if (!check_region(env, b, off, len))
        return -1;
    if (len == 0)
        return 0;
    return cursor_read(env, self, b, off, len, NULL);
}

JNIEXPORT jint JNICALL Java_com_fenlefen_dwe_InputStream_available(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct cursor *cur = (struct cursor *)(intptr_t)get_cookie(env, self);
    size_t left = cur && cur->pos < cur->buf->len ? cur->buf->len - cur->pos : 0;
    pthread_mutex_unlock(&lock);
    if (cur == NULL) {
        throw_new(env, "java/io/IOException", "stream is closed");
        return 0;
    }
    return left > INT_MAX ? INT_MAX : (jint)left;
}

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_InputStream_close(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    struct cursor *cur = (struct cursor *)(intptr_t)take_cookie(env, self);
    if (cur)
        unref(cur->buf);
    pthread_mutex_unlock(&lock);
    free(cur);
}
