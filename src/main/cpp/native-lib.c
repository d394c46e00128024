/* native-lib: the signaling server's base URL and the API key, both set by the build (pom.xml: server.url, api.key). */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_ixlefen_videochat_MainActivity_getServerIp(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, SERVER_URL);
}

JNIEXPORT jstring JNICALL Java_com_ixlefen_videochat_MainActivity_getAPIKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, API_KEY);
}
