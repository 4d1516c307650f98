/*
 * Stand-in for libllama_bridge.so, the JNI library over the llama.cpp inference engine that
 * org.callavia.phoneos.agent.local.LlamaCppBridge loads with System.loadLibrary("llama_bridge").
 * The engine is not rebuilt here. This library holds only the native methods that the app calls
 * (load model, create context, generate, free context, free model):
 * - a model loads when a file is at its path;
 * - generation streams back the words of the prompt's last user turn, one token per callback,
 *   until the callback answers false or maxTokens tokens are out, and returns the text it streamed.
 * build/prepare.py compiles it for this machine into target/native, the test JVM's java.library.path.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct { char *path; } Model;
typedef struct { Model *model; int size; } Context;

JNIEXPORT jlong JNICALL Java_org_callavia_phoneos_agent_local_LlamaCppBridge_nativeLoadModel(
        JNIEnv *env, jobject self, jstring path, jint contextSize, jint threads) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    Model *model = NULL;
    if (stat(chars, &st) == 0 && S_ISREG(st.st_mode)) {
        model = malloc(sizeof *model);
        model->path = strdup(chars);
    }
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return (jlong) (intptr_t) model;
}

JNIEXPORT jlong JNICALL Java_org_callavia_phoneos_agent_local_LlamaCppBridge_nativeCreateContext(
        JNIEnv *env, jobject self, jlong modelPtr, jint contextSize) {
    if (modelPtr == 0) return 0;
    Context *context = malloc(sizeof *context);
    context->model = (Model *) (intptr_t) modelPtr;
    context->size = contextSize;
    return (jlong) (intptr_t) context;
}

JNIEXPORT jstring JNICALL Java_org_callavia_phoneos_agent_local_LlamaCppBridge_nativeGenerate(
        JNIEnv *env, jobject self, jlong contextPtr, jstring prompt, jint maxTokens,
        jfloat temperature, jfloat topP, jint topK, jfloat repeatPenalty, jobject callback) {
    jmethodID onToken = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onToken", "(Ljava/lang/String;)Z");
    const char *chars = (*env)->GetStringUTFChars(env, prompt, NULL);
    /* The last user turn: after the last "<|user|>\n", up to its "\n<|end|>". */
    const char *turn = chars, *at;
    for (at = strstr(chars, "<|user|>\n"); at; at = strstr(at + 1, "<|user|>\n")) turn = at + strlen("<|user|>\n");
    const char *end = strstr(turn, "\n<|end|>");
    if (!end) end = turn + strlen(turn);

    size_t length = (size_t) (end - turn);
    char *reply = calloc(length + 1, 1), *token = malloc(length + 2);
    const char *word = turn;
    for (jint count = 0; count < maxTokens; count++) {
        while (word < end && strchr(" \t\r\n", *word)) word++;
        if (word >= end) break;
        const char *stop = word;
        while (stop < end && !strchr(" \t\r\n", *stop)) stop++;
        /* Each token after the first carries the space before its word, as a model's tokens do. */
        sprintf(token, "%s%.*s", count > 0 ? " " : "", (int) (stop - word), word);
        strcat(reply, token);
        word = stop;
        jstring text = (*env)->NewStringUTF(env, token);
        jboolean more = (*env)->CallBooleanMethod(env, callback, onToken, text);
        (*env)->DeleteLocalRef(env, text);
        if ((*env)->ExceptionCheck(env) || !more) break;
    }
    (*env)->ReleaseStringUTFChars(env, prompt, chars);
    jstring result = (*env)->ExceptionCheck(env) ? NULL : (*env)->NewStringUTF(env, reply);
    free(token);
    free(reply);
    return result;
}

JNIEXPORT void JNICALL Java_org_callavia_phoneos_agent_local_LlamaCppBridge_nativeFreeContext(
        JNIEnv *env, jobject self, jlong contextPtr) {
    free((Context *) (intptr_t) contextPtr);
}

JNIEXPORT void JNICALL Java_org_callavia_phoneos_agent_local_LlamaCppBridge_nativeFreeModel(
        JNIEnv *env, jobject self, jlong modelPtr) {
    Model *model = (Model *) (intptr_t) modelPtr;
    if (model) free(model->path);
    free(model);
}
