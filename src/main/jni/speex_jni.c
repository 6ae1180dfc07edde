/*
 * JNI glue of SpeexWrapper over speexdsp's acoustic echo canceller. Frames are 16-bit PCM in
 * native byte order; a handle is the SpeexEchoState pointer.
 */
#include <jni.h>
#include <stdint.h>
#include <speex/speex_echo.h>

static int frame_bytes(SpeexEchoState *st)
{
	int n = 0;
	speex_echo_ctl(st, SPEEX_ECHO_GET_FRAME_SIZE, &n);
	return n * (int) sizeof(spx_int16_t);
}

JNIEXPORT jlong JNICALL Java_com_pelvara_awaaz_SpeexWrapper_speex_1echo_1state_1init(JNIEnv *env,
	jobject self, jint frame_size, jint filter_length)
{
	return (jlong) (intptr_t) speex_echo_state_init(frame_size, filter_length);
}

JNIEXPORT jint JNICALL Java_com_pelvara_awaaz_SpeexWrapper_speex_1echo_1state_1destroy(JNIEnv *env,
	jobject self, jlong id)
{
	speex_echo_state_destroy((SpeexEchoState *) (intptr_t) id);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pelvara_awaaz_SpeexWrapper_speex_1echo_1playback(JNIEnv *env,
	jobject self, jlong id, jbyteArray echoFrame)
{
	SpeexEchoState *st = (SpeexEchoState *) (intptr_t) id;
	if ((*env)->GetArrayLength(env, echoFrame) < frame_bytes(st))
		return -1;
	jbyte *play = (*env)->GetByteArrayElements(env, echoFrame, NULL);
	speex_echo_playback(st, (const spx_int16_t *) play);
	(*env)->ReleaseByteArrayElements(env, echoFrame, play, JNI_ABORT);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pelvara_awaaz_SpeexWrapper_speex_1echo_1capture(JNIEnv *env,
	jobject self, jlong id, jbyteArray inputFrame, jbyteArray outputFrame)
{
	SpeexEchoState *st = (SpeexEchoState *) (intptr_t) id;
	int n = frame_bytes(st);
	if ((*env)->GetArrayLength(env, inputFrame) < n || (*env)->GetArrayLength(env, outputFrame) < n)
		return -1;
	jbyte *rec = (*env)->GetByteArrayElements(env, inputFrame, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, outputFrame, NULL);
	speex_echo_capture(st, (const spx_int16_t *) rec, (spx_int16_t *) out);
	(*env)->ReleaseByteArrayElements(env, inputFrame, rec, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, outputFrame, out, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pelvara_awaaz_SpeexWrapper_speex_1echo_1cancellation(JNIEnv *env,
	jobject self, jlong id, jbyteArray inputFrame, jbyteArray echoFrame, jbyteArray outputFrame)
{
	SpeexEchoState *st = (SpeexEchoState *) (intptr_t) id;
	int n = frame_bytes(st);
	if ((*env)->GetArrayLength(env, inputFrame) < n || (*env)->GetArrayLength(env, echoFrame) < n
		|| (*env)->GetArrayLength(env, outputFrame) < n)
		return -1;
	jbyte *rec = (*env)->GetByteArrayElements(env, inputFrame, NULL);
	jbyte *play = (*env)->GetByteArrayElements(env, echoFrame, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, outputFrame, NULL);
	speex_echo_cancellation(st, (const spx_int16_t *) rec, (const spx_int16_t *) play,
		(spx_int16_t *) out);
	(*env)->ReleaseByteArrayElements(env, inputFrame, rec, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, echoFrame, play, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, outputFrame, out, 0);
	return 0;
}
