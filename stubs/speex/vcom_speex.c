/*
 * Stand-in for the Speex JNI library that SpeexLoader loads from the classpath as /lib/<name>
 * (the product's own library is not in this repository). It implements SpeexLoader's six native
 * methods over Debian's libspeex, with the parameter meanings AudioTx and AudioRx pass.
 * One encoder and one decoder, each behind its own mutex; init and finalize are counted so that an
 * old session's late finalize does not destroy the state a new session has just made.
 * Never leaves a Java exception pending. Build: build.sh beside this file.
 */
#include <jni.h>
#include <pthread.h>
#include <speex/speex.h>

#define MAX_FRAME 640   /* samples of one ultra-wide band frame */
#define MAX_BYTES 2048  /* larger than any Speex frame and any audio packet */

typedef struct {
    pthread_mutex_t lock;
    void *st;
    SpeexBits bits;
    int frame;
    int refs;
    void (*destroy)(void *);
} codec_t;

static codec_t enc = { PTHREAD_MUTEX_INITIALIZER, NULL, { 0 }, 0, 0, speex_encoder_destroy };
static codec_t dec = { PTHREAD_MUTEX_INITIALIZER, NULL, { 0 }, 0, 0, speex_decoder_destroy };

static const SpeexMode *mode_for(jint rate)
{
    return speex_lib_get_mode(rate < 12000 ? SPEEX_MODEID_NB : rate < 24000 ? SPEEX_MODEID_WB : SPEEX_MODEID_UWB);
}

/* Frees the state; the caller holds the lock. */
static void destroy(codec_t *c)
{
    if (c->st) {
        c->destroy(c->st);
        speex_bits_destroy(&c->bits);
        c->st = NULL;
    }
}

static void release(codec_t *c)
{
    pthread_mutex_lock(&c->lock);
    if (c->refs > 0 && --c->refs == 0)
        destroy(c);
    pthread_mutex_unlock(&c->lock);
}

static int clamp(int v, int lo, int hi)
{
    return v < lo ? lo : v > hi ? hi : v;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL JNI_OnUnload(JavaVM *vm, void *reserved)
{
    destroy(&enc);
    destroy(&dec);
}

/* Echo cancellation, automatic gain control and their parameters are accepted and not applied. */
JNIEXPORT void JNICALL Java_com_lorvidex_vcom_util_SpeexLoader_initEncoder(JNIEnv *env, jobject self,
        jint sampleRate, jint encodingQuality, jint encodingComplexity, jboolean enableEchoCancellation,
        jboolean enableVariableBitRate, jboolean enableAutomaticGainControl, jint agcThreshold,
        jboolean enableVoiceActivityDetection, jint codedFrameSizeInShorts, jint echoCancellationTailLength)
{
    /* The quality arrives as an offset from Speex's default quality 8, as SpeexHandler gets it. */
    int q = clamp(encodingQuality + 8, 0, 10), vbr = enableVariableBitRate != 0;
    int vad = enableVoiceActivityDetection != 0;
    float vbrQuality = (float) q;

    pthread_mutex_lock(&enc.lock);
    destroy(&enc);
    enc.st = speex_encoder_init(mode_for(sampleRate));
    speex_bits_init(&enc.bits);
    speex_encoder_ctl(enc.st, SPEEX_SET_QUALITY, &q);
    if (encodingComplexity > 0) {
        int complexity = clamp(encodingComplexity, 1, 10);
        speex_encoder_ctl(enc.st, SPEEX_SET_COMPLEXITY, &complexity);
    }
    speex_encoder_ctl(enc.st, SPEEX_SET_VBR, &vbr);
    speex_encoder_ctl(enc.st, SPEEX_SET_VBR_QUALITY, &vbrQuality);
    speex_encoder_ctl(enc.st, SPEEX_SET_VAD, &vad);
    speex_encoder_ctl(enc.st, SPEEX_GET_FRAME_SIZE, &enc.frame);
    enc.refs++;
    pthread_mutex_unlock(&enc.lock);
}

JNIEXPORT void JNICALL Java_com_lorvidex_vcom_util_SpeexLoader_finalizeEncoder(JNIEnv *env, jobject self)
{
    release(&enc);
}

/*
 * Encodes one frame of 16-bit little-endian PCM (padded or cut to the frame size) into encoded.
 * Returns { bytes written, 1 if the frame holds voice }; { 0, 0 } without an encoder.
 */
JNIEXPORT jintArray JNICALL Java_com_lorvidex_vcom_util_SpeexLoader_encode(JNIEnv *env, jobject self,
        jbyteArray lin, jint linSize, jbyteArray encoded)
{
    jint result[2] = { 0, 0 };
    jintArray r = (*env)->NewIntArray(env, 2);
    if (r == NULL)
        return NULL;

    pthread_mutex_lock(&enc.lock);
    if (enc.st && lin && encoded) {
        jbyte raw[2 * MAX_FRAME];
        spx_int16_t pcm[MAX_FRAME];
        char out[MAX_BYTES];
        jsize len = (*env)->GetArrayLength(env, lin);
        int n = clamp(len < linSize ? len : linSize, 0, 2 * enc.frame) / 2;
        long long energy = 0;
        int i, written;

        (*env)->GetByteArrayRegion(env, lin, 0, 2 * n, raw);
        for (i = 0; i < enc.frame; i++) {
            pcm[i] = i < n ? (spx_int16_t) ((raw[2 * i] & 0xFF) | (raw[2 * i + 1] << 8)) : 0;
            energy += (pcm[i] * pcm[i]) >> 8;
        }
        speex_bits_reset(&enc.bits);
        i = speex_encode_int(enc.st, pcm, &enc.bits);
        written = speex_bits_write(&enc.bits, out, clamp((*env)->GetArrayLength(env, encoded), 0, MAX_BYTES));
        (*env)->SetByteArrayRegion(env, encoded, 0, written, (jbyte *) out);
        result[0] = i ? written : 0;
        /* The energy test of AudioTx's PCM path, over the samples given. */
        result[1] = n > 0 && energy >= 130LL * n;
    }
    pthread_mutex_unlock(&enc.lock);
    (*env)->SetIntArrayRegion(env, r, 0, 2, result);
    return r;
}

JNIEXPORT void JNICALL Java_com_lorvidex_vcom_util_SpeexLoader_initDecoder(JNIEnv *env, jobject self, jint sampleRate)
{
    int enh = 1;

    pthread_mutex_lock(&dec.lock);
    destroy(&dec);
    dec.st = speex_decoder_init(mode_for(sampleRate));
    speex_bits_init(&dec.bits);
    speex_decoder_ctl(dec.st, SPEEX_SET_ENH, &enh);
    speex_decoder_ctl(dec.st, SPEEX_GET_FRAME_SIZE, &dec.frame);
    dec.refs++;
    pthread_mutex_unlock(&dec.lock);
}

JNIEXPORT void JNICALL Java_com_lorvidex_vcom_util_SpeexLoader_finalizeDecoder(JNIEnv *env, jobject self)
{
    release(&dec);
}

/* Decodes the frames in encoded into lin, never past lin's end; lin is left as it is on failure. */
JNIEXPORT void JNICALL Java_com_lorvidex_vcom_util_SpeexLoader_decode(JNIEnv *env, jobject self,
        jbyteArray encoded, jint encodedSize, jshortArray lin)
{
    pthread_mutex_lock(&dec.lock);
    if (dec.st && encoded && lin) {
        jbyte in[MAX_BYTES];
        spx_int16_t pcm[MAX_FRAME];
        jsize len = (*env)->GetArrayLength(env, encoded), outLen = (*env)->GetArrayLength(env, lin), off;
        int n = clamp(len < encodedSize ? len : encodedSize, 0, MAX_BYTES);

        if (n > 0) {
            (*env)->GetByteArrayRegion(env, encoded, 0, n, in);
            speex_bits_read_from(&dec.bits, (char *) in, n);
            for (off = 0; off + dec.frame <= outLen; off += dec.frame) {
                if (speex_decode_int(dec.st, &dec.bits, pcm) != 0)
                    break;
                (*env)->SetShortArrayRegion(env, lin, off, dec.frame, pcm);
                if (speex_bits_remaining(&dec.bits) < 5)
                    break;
            }
        }
    }
    pthread_mutex_unlock(&dec.lock);
}
