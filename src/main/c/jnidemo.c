/* Native half of the JNI demo: threads that wait a delay and call Java listeners back. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

typedef struct {
    jlong delay;
    long slot;          /* 0 when calls may overlap, else the pending call's number */
    int withUserData;
    jobject userData, returnData, listener;
} Call;

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static long pending;    /* number of the pending static call, 0 when none */
static long issued;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    srand(time(NULL));
    return JNI_VERSION_1_6;
}

static void *run(void *arg) {
    Call *c = arg;
    struct timespec ts = { c->delay / 1000, c->delay % 1000 * 1000000 };
    JNIEnv *env;
    int fire = 1;
    nanosleep(&ts, NULL);
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    if (c->slot) {
        /* Freed before the callback, so the listener may start the next call; a call dropped
         * by clearCallBack no longer matches and never fires. */
        pthread_mutex_lock(&lock);
        fire = pending == c->slot;
        if (fire)
            pending = 0;
        pthread_mutex_unlock(&lock);
    }
    if (fire) {
        jfieldID x = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, c->returnData), "x", "J");
        jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c->listener), "callback",
                c->withUserData ? "(Ljava/lang/Object;)V" : "()V");
        (*env)->SetLongField(env, c->returnData, x, c->delay);
        if (c->withUserData)
            (*env)->CallVoidMethod(env, c->listener, cb, c->userData);
        else
            (*env)->CallVoidMethod(env, c->listener, cb);
    }
    (*env)->DeleteGlobalRef(env, c->userData);
    (*env)->DeleteGlobalRef(env, c->returnData);
    (*env)->DeleteGlobalRef(env, c->listener);
    (*jvm)->DetachCurrentThread(jvm);
    free(c);
    return NULL;
}

static void start(JNIEnv *env, jlong minDelay, jlong maxDelay, int withUserData, jobject userData,
        jobject returnData, jobject l, int oneAtATime) {
    Call *c;
    pthread_t t;
    pthread_mutex_lock(&lock);
    if (oneAtATime && pending) {
        pthread_mutex_unlock(&lock);
        fprintf(stderr, "jnidemo: a call is already pending, callNative refused\n");
        return;
    }
    c = malloc(sizeof *c);
    c->slot = oneAtATime ? (pending = ++issued) : 0;
    c->delay = minDelay + rand() % (maxDelay - minDelay + 1);
    pthread_mutex_unlock(&lock);
    c->withUserData = withUserData;
    c->userData = (*env)->NewGlobalRef(env, userData);
    c->returnData = (*env)->NewGlobalRef(env, returnData);
    c->listener = (*env)->NewGlobalRef(env, l);
    pthread_create(&t, NULL, run, c);
    pthread_detach(t);
}

JNIEXPORT void JNICALL Java_org_galvirio_ccs_subsystem_demo_jni_DemoCallbackNoUserData_callNative(
        JNIEnv *env, jclass cls, jlong minDelay, jlong maxDelay, jobject returnData, jobject l) {
    start(env, minDelay, maxDelay, 0, NULL, returnData, l, 1);
}

JNIEXPORT void JNICALL Java_org_galvirio_ccs_subsystem_demo_jni_DemoCallbackNoUserData_clearCallBack(
        JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    pending = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_galvirio_ccs_subsystem_demo_jni_DemoCallbackWithUserData_callNative(
        JNIEnv *env, jobject self, jlong minDelay, jlong maxDelay, jobject userData,
        jobject returnData, jobject l) {
    start(env, minDelay, maxDelay, 1, userData, returnData, l, 0);
}
