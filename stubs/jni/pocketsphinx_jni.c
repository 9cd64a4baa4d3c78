/*
 * Stand-in for pocketsphinx-android's native part: the JNI calls of stubs/edu/cmu/pocketsphinx,
 * handed on to Debian's libpocketsphinx.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <pocketsphinx.h>

#define DECODER(handle) ((ps_decoder_t *) (intptr_t) (handle))

JNIEXPORT jlong JNICALL
Java_edu_cmu_pocketsphinx_SpeechRecognizer_nativeInit(JNIEnv *env, jclass cls, jobjectArray args)
{
    int argc = (*env)->GetArrayLength(env, args);
    char **argv = calloc(argc, sizeof(char *));
    int i;
    for (i = 0; i < argc; i++) {
        jstring arg = (*env)->GetObjectArrayElement(env, args, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
    }

    cmd_ln_t *config = cmd_ln_parse_r(NULL, ps_args(), argc, argv, FALSE);
    ps_decoder_t *ps = config ? ps_init(config) : NULL;

    for (i = 0; i < argc; i++)
        free(argv[i]);
    free(argv);
    return (jlong) (intptr_t) ps;
}

JNIEXPORT jint JNICALL
Java_edu_cmu_pocketsphinx_SpeechRecognizer_nativeSetKeyphrase(JNIEnv *env, jclass cls, jlong decoder,
                                                              jstring name, jstring phrase)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *p = (*env)->GetStringUTFChars(env, phrase, NULL);
    int result = ps_set_keyphrase(DECODER(decoder), n, p);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, phrase, p);
    return result;
}

JNIEXPORT jint JNICALL
Java_edu_cmu_pocketsphinx_SpeechRecognizer_nativeSetSearch(JNIEnv *env, jclass cls, jlong decoder, jstring name)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    int result = ps_set_search(DECODER(decoder), n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return result;
}

JNIEXPORT jint JNICALL
Java_edu_cmu_pocketsphinx_SpeechRecognizer_nativeStartUtt(JNIEnv *env, jclass cls, jlong decoder)
{
    return ps_start_utt(DECODER(decoder));
}

JNIEXPORT jint JNICALL
Java_edu_cmu_pocketsphinx_SpeechRecognizer_nativeEndUtt(JNIEnv *env, jclass cls, jlong decoder)
{
    return ps_end_utt(DECODER(decoder));
}

JNIEXPORT jint JNICALL
Java_edu_cmu_pocketsphinx_SpeechRecognizer_nativeProcessRaw(JNIEnv *env, jclass cls, jlong decoder,
                                                            jshortArray data, jint count)
{
    jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
    int result = ps_process_raw(DECODER(decoder), samples, count, FALSE, FALSE);
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_edu_cmu_pocketsphinx_SpeechRecognizer_nativeGetInSpeech(JNIEnv *env, jclass cls, jlong decoder)
{
    return ps_get_in_speech(DECODER(decoder)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_edu_cmu_pocketsphinx_SpeechRecognizer_nativeGetHyp(JNIEnv *env, jclass cls, jlong decoder)
{
    int32 score;
    const char *hyp = ps_get_hyp(DECODER(decoder), &score);
    return hyp ? (*env)->NewStringUTF(env, hyp) : NULL;
}
