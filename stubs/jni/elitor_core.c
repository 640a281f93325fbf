/*
 * Stand-in for libelitor_core, the game's native core (not rebuilt here). Each native method logs
 * its call with android.util.Log under the tag "elitor_core". Chunk progress is, per request id,
 * the chunks that came with data out of the chunk count that the request's general-info reply
 * gives as a decimal number (1 when it gives none).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define MAX_REQUESTS 4096

static int chunk_count[MAX_REQUESTS];
static int chunks_done[MAX_REQUESTS];

static void log_call(JNIEnv *env, const char *format, ...) {
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "elitor_core"),
                                (*env)->NewStringUTF(env, message));
}

/* copies a Java string or byte array into text, printable ASCII only; "null" for null */
static void to_text(JNIEnv *env, jobject value, int is_bytes, char *text, size_t size) {
    if (value == NULL) {
        snprintf(text, size, "null");
        return;
    }
    if (!is_bytes) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(text, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
        return;
    }
    jsize length = (*env)->GetArrayLength(env, value);
    jsize n = length < (jsize) size - 1 ? length : (jsize) size - 1;
    (*env)->GetByteArrayRegion(env, value, 0, n, (jbyte *) text);
    for (jsize k = 0; k < n; k++)
        if (text[k] < 32 || text[k] > 126) text[k] = '?';
    text[n] = '\0';
}

JNIEXPORT void JNICALL Java_net_belnotia_player_AppActivity_triggerPurchaseSuccess(
        JNIEnv *env, jclass cls, jstring token, jstring sku) {
    char token_text[256], sku_text[128];
    to_text(env, token, 0, token_text, sizeof token_text);
    to_text(env, sku, 0, sku_text, sizeof sku_text);
    log_call(env, "triggerPurchaseSuccess token=%s sku=%s", token_text, sku_text);
}

JNIEXPORT void JNICALL Java_net_belnotia_player_AppActivity_triggerPurchaseFailure(
        JNIEnv *env, jclass cls, jstring message) {
    char text[256];
    to_text(env, message, 0, text, sizeof text);
    log_call(env, "triggerPurchaseFailure message=%s", text);
}

JNIEXPORT void JNICALL Java_net_belnotia_player_BackgroundDownloadService_tirggerDownloadGeneralInfoDone(
        JNIEnv *env, jclass cls, jint request_id, jbyteArray data) {
    char text[256];
    to_text(env, data, 1, text, sizeof text);
    int count = data == NULL ? 0 : atoi(text);
    chunk_count[request_id % MAX_REQUESTS] = count > 0 ? count : 1;
    log_call(env, "tirggerDownloadGeneralInfoDone id=%d data=%s", request_id, text);
}

JNIEXPORT jfloat JNICALL Java_net_belnotia_player_BackgroundDownloadService_triggerDownloadChunkDone(
        JNIEnv *env, jclass cls, jint request_id, jbyteArray data, jint chunk_id) {
    int slot = request_id % MAX_REQUESTS;
    int done = data != NULL ? __sync_add_and_fetch(&chunks_done[slot], 1) : chunks_done[slot];
    int count = chunk_count[slot] > 0 ? chunk_count[slot] : 1;
    float progress = (float) done / count;
    log_call(env, "triggerDownloadChunkDone id=%d chunk=%d bytes=%d progress=%.2f", request_id, chunk_id,
             data == NULL ? -1 : (int) (*env)->GetArrayLength(env, data), progress);
    return progress;
}
