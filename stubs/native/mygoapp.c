/*
 * Stand-in for the native app, libmygoapp.so, which can't be had here.
 * It implements exactly the natives that the Java side calls (dev.mygo.MyGoNative and
 * dev.mygo.Native.send), keeps every event it receives in order, answers an event with the
 * reply queued for that event kind (else null), records that the app was started and hands out
 * distinct non-zero window handles. dev.mygo.stub.NativeApp (stubs/java) reads and drives it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct item { unsigned char *data; int len; long kind; struct item *next; } item;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static item *events, *events_tail, *replies;
static item *sends, *sends_tail;
static int started, drains;
static jlong last_window;

static long leading_varint(const unsigned char *p, int len) {
    long v = 0;
    for (int i = 0, shift = 0; i < len && shift < 64; i++, shift += 7) {
        v |= (long) (p[i] & 0x7f) << shift;
        if (!(p[i] & 0x80)) break;
    }
    return v;
}

static item *copy_array(JNIEnv *env, jbyteArray array) {
    item *it = calloc(1, sizeof(item));
    if (array) {
        it->len = (*env)->GetArrayLength(env, array);
        it->data = malloc(it->len ? it->len : 1);
        (*env)->GetByteArrayRegion(env, array, 0, it->len, (jbyte *) it->data);
    }
    return it;
}

static jbyteArray to_array(JNIEnv *env, const item *it) {
    jbyteArray out = (*env)->NewByteArray(env, it->len);
    (*env)->SetByteArrayRegion(env, out, 0, it->len, (const jbyte *) it->data);
    return out;
}

static void append(item **head, item **tail, item *it) {
    if (*tail) (*tail)->next = it; else *head = it;
    *tail = it;
}

static void free_list(item **head) {
    while (*head) { item *n = (*head)->next; free((*head)->data); free(*head); *head = n; }
}

JNIEXPORT jbyteArray JNICALL Java_dev_mygo_MyGoNative_event(JNIEnv *env, jclass cls, jbyteArray data, jboolean onMain) {
    item *it = copy_array(env, data);
    it->kind = leading_varint(it->data, it->len);
    pthread_mutex_lock(&lock);
    append(&events, &events_tail, it);
    item **p = &replies, *reply = NULL;
    for (; *p; p = &(*p)->next) {
        if ((*p)->kind == it->kind) { reply = *p; *p = reply->next; break; }
    }
    pthread_mutex_unlock(&lock);
    if (!reply) return NULL;
    jbyteArray out = to_array(env, reply);
    free(reply->data);
    free(reply);
    return out;
}

JNIEXPORT void JNICALL Java_dev_mygo_MyGoNative_start(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    started++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_dev_mygo_MyGoNative_drain(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    drains++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_dev_mygo_MyGoNative_nativeWindow(JNIEnv *env, jclass cls, jobject surface) {
    pthread_mutex_lock(&lock);
    jlong handle = ++last_window;
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT void JNICALL Java_dev_mygo_MyGoNative_releaseNativeWindow(JNIEnv *env, jclass cls, jlong handle) {
}

JNIEXPORT jbyteArray JNICALL Java_dev_mygo_Native_send(JNIEnv *env, jclass cls, jlong code, jlong handle, jlong arg, jbyteArray payload) {
    item *it = calloc(1, sizeof(item));
    it->len = 3 * sizeof(jlong);
    it->data = malloc(it->len);
    jlong fields[3] = {code, handle, arg};
    memcpy(it->data, fields, it->len);
    pthread_mutex_lock(&lock);
    append(&sends, &sends_tail, it);
    pthread_mutex_unlock(&lock);
    return NULL;
}

/* dev.mygo.stub.NativeApp: what tests and the start example read and set. */

JNIEXPORT jobjectArray JNICALL Java_dev_mygo_stub_NativeApp_events(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int n = 0;
    for (item *it = events; it; it = it->next) n++;
    jobjectArray out = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[B"), NULL);
    n = 0;
    for (item *it = events; it; it = it->next) (*env)->SetObjectArrayElement(env, out, n++, to_array(env, it));
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jlongArray JNICALL Java_dev_mygo_stub_NativeApp_sends(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int n = 0;
    for (item *it = sends; it; it = it->next) n++;
    jlongArray out = (*env)->NewLongArray(env, 3 * n);
    n = 0;
    for (item *it = sends; it; it = it->next, n += 3) (*env)->SetLongArrayRegion(env, out, n, 3, (const jlong *) it->data);
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jint JNICALL Java_dev_mygo_stub_NativeApp_starts(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int n = started;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT void JNICALL Java_dev_mygo_stub_NativeApp_queueReply(JNIEnv *env, jclass cls, jint kind, jbyteArray reply) {
    item *it = copy_array(env, reply);
    it->kind = kind;
    pthread_mutex_lock(&lock);
    item **p = &replies;
    while (*p) p = &(*p)->next;
    *p = it;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_dev_mygo_stub_NativeApp_reset(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    free_list(&events);
    free_list(&replies);
    free_list(&sends);
    events_tail = sends_tail = NULL;
    started = drains = 0;
    pthread_mutex_unlock(&lock);
}
