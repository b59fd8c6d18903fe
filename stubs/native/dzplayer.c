/* Stand-in for the native player library libdzplayer (with an empty libdzffmpeg beside it).
 * It plays nothing and opens no connection: it keeps the player's native context and posts the
 * player's events back to Java (1 preparing, 2 prepared, 3 playing on start; 4 on stop) as
 * DZMediaPlayer expects, so the live view reaches its playing state over a black picture. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct { jobject weak_this; } player_t;

static jclass player_class;
static jfieldID context_field;
static jmethodID post_event;

static player_t *get_player(JNIEnv *env, jobject thiz) {
    return (player_t *) (intptr_t) (*env)->GetLongField(env, thiz, context_field);
}

static void post(JNIEnv *env, jobject thiz, int what) {
    player_t *p = get_player(env, thiz);
    if (p) (*env)->CallStaticVoidMethod(env, player_class, post_event, p->weak_this, what, 0, 0, NULL);
}

JNIEXPORT void JNICALL Java_com_wellarel_dzplayer_media_DZMediaPlayer_native_1init(JNIEnv *env, jclass clazz) {
    player_class = (*env)->NewGlobalRef(env, clazz);
    context_field = (*env)->GetFieldID(env, clazz, "mNativeContext", "J");
    post_event = (*env)->GetStaticMethodID(env, clazz, "postEventFromNative", "(Ljava/lang/Object;IIILjava/lang/Object;)V");
}

JNIEXPORT void JNICALL Java_com_wellarel_dzplayer_media_DZMediaPlayer_native_1setup(JNIEnv *env, jobject thiz, jobject weak_this, jobject context) {
    player_t *p = calloc(1, sizeof(player_t));
    p->weak_this = (*env)->NewGlobalRef(env, weak_this);
    (*env)->SetLongField(env, thiz, context_field, (jlong) (intptr_t) p);
}

JNIEXPORT void JNICALL Java_com_wellarel_dzplayer_media_DZMediaPlayer__1setVideoSurface(JNIEnv *env, jobject thiz, jobject surface) {
}

JNIEXPORT void JNICALL Java_com_wellarel_dzplayer_media_DZMediaPlayer__1setDataSource(JNIEnv *env, jobject thiz, jstring url) {
}

JNIEXPORT void JNICALL Java_com_wellarel_dzplayer_media_DZMediaPlayer__1start(JNIEnv *env, jobject thiz) {
    post(env, thiz, 1);
    post(env, thiz, 2);
    post(env, thiz, 3);
}

JNIEXPORT void JNICALL Java_com_wellarel_dzplayer_media_DZMediaPlayer__1stop(JNIEnv *env, jobject thiz) {
    post(env, thiz, 4);
}

JNIEXPORT void JNICALL Java_com_wellarel_dzplayer_media_DZMediaPlayer__1release(JNIEnv *env, jobject thiz) {
    player_t *p = get_player(env, thiz);
    if (!p) return;
    (*env)->SetLongField(env, thiz, context_field, 0);
    (*env)->DeleteGlobalRef(env, p->weak_this);
    free(p);
}
