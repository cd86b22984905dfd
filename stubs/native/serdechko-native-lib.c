/*
 * Stand-in for the native decoder library "serdechko-native-lib" of the audio ECG dongle (the real
 * library is not available). Written from what ru.ixrevia.serdechko.NativeDecoder and its caller
 * app.audio.FrameDecoder pass in and do with the results; built into
 * target/native/libserdechko-native-lib.so by stubs/native/build.sh during the Maven build.
 *
 * The encoding of the ECG in the audio is this stand-in's own (the project does not say how the
 * dongle encodes it): the dongle sends a 2000 Hz sine carrier whose amplitude follows the ECG,
 *     audio(t) = 32767/2 * (1 + v(t)/scale) * sin(2*pi*2000*t + phase),
 * v in mV, so the carrier's full amplitude stands for +scale mV, half of it for 0 mV and silence
 * for -scale mV. The decoder cuts the audio into windows of one output sample each (output sample
 * k covers audio samples floor(k*R/F) .. floor((k+1)*R/F)-1 for audio rate R and output rate F),
 * fits a 2000 Hz sine of unknown phase to each window (least squares) and turns the fitted
 * amplitude back into mV. The phase needs no agreement; the window count runs on across calls.
 *
 * Calls (JNI names of ru.ixrevia.serdechko.NativeDecoder):
 *  - initialise(R, F, contact, chest, scale, filtered): FrameDecoder passes the audio rate that
 *    started, the ECG rate 1000, the electrode placement flags (taken and not used: the audio
 *    carries the lead as the dongle measured it), scale 5 and the start page's filter choice.
 *    With filtering on, the ECG goes through a first-order 0.5 Hz high-pass and 100 Hz low-pass.
 *    Returns a handle, 0 for rates it cannot decode (the Java side then falls back).
 *  - getSourceBufferSize(h, n): audio samples that always hold n output samples.
 *  - process(h, audio, ecg): fills ecg (all of it when the audio suffices) and returns how many
 *    audio samples at the end of the buffer it did not use; FrameDecoder moves them to the front
 *    of the next buffer.
 *  - getFilterFrequencies(h, out[3]): high-pass, low-pass, mains rejection in Hz, 0 when off.
 * A handle lives as long as the process (the Java side has no call that frees it).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

#define CARRIER_HZ 2000.0
#define FULL_SCALE 32767.0
#define HIGH_PASS_HZ 0.5
#define LOW_PASS_HZ 100.0

typedef struct {
    int64_t audio_rate;
    int64_t ecg_rate;
    double scale;
    int filtered;
    int64_t produced;          /* output samples made so far: places the next window */
    int primed;                /* filter state holds a previous sample */
    double hp_in, hp_out, lp_out;
    double hp_k, lp_k;
} decoder;

static int64_t window_start(const decoder *d, int64_t k) {
    return k * d->audio_rate / d->ecg_rate;
}

/* Least-squares amplitude of a CARRIER_HZ sine of any phase in n samples. */
static double carrier_amplitude(const decoder *d, const jshort *x, int64_t n) {
    double w = 2.0 * M_PI * CARRIER_HZ / (double) d->audio_rate;
    double scc = 0, sss = 0, scs = 0, sxc = 0, sxs = 0;
    for (int64_t j = 0; j < n; j++) {
        double c = cos(w * j), s = sin(w * j), v = x[j];
        scc += c * c; sss += s * s; scs += c * s;
        sxc += v * c; sxs += v * s;
    }
    double det = scc * sss - scs * scs;
    if (det <= 1e-9)
        return 0;
    double a = (sxc * sss - sxs * scs) / det;
    double b = (sxs * scc - sxc * scs) / det;
    return sqrt(a * a + b * b);
}

static double filter(decoder *d, double v) {
    if (!d->filtered)
        return v;
    if (!d->primed) {
        d->primed = 1;
        d->hp_in = v;
        d->hp_out = 0;
        d->lp_out = 0;
        return 0;
    }
    d->hp_out = d->hp_k * (d->hp_out + v - d->hp_in);
    d->hp_in = v;
    d->lp_out += d->lp_k * (d->hp_out - d->lp_out);
    return d->lp_out;
}

JNIEXPORT jlong JNICALL Java_ru_ixrevia_serdechko_NativeDecoder_initialise(
        JNIEnv *env, jobject self, jint audioRate, jint ecgRate, jboolean contact, jboolean chest,
        jfloat scale, jboolean filtered) {
    (void) env; (void) self; (void) contact; (void) chest;
    if (ecgRate <= 0 || audioRate < 2 * ecgRate || audioRate <= 2 * CARRIER_HZ || scale <= 0)
        return 0;
    decoder *d = calloc(1, sizeof(decoder));
    if (d == NULL)
        return 0;
    d->audio_rate = audioRate;
    d->ecg_rate = ecgRate;
    d->scale = scale;
    d->filtered = filtered ? 1 : 0;
    d->hp_k = 1.0 / (1.0 + 2.0 * M_PI * HIGH_PASS_HZ / ecgRate);
    d->lp_k = 1.0 - exp(-2.0 * M_PI * LOW_PASS_HZ / ecgRate);
    return (jlong) (intptr_t) d;
}

JNIEXPORT jint JNICALL Java_ru_ixrevia_serdechko_NativeDecoder_getSourceBufferSize(
        JNIEnv *env, jobject self, jlong handle, jint ecgSamples) {
    (void) env; (void) self;
    decoder *d = (decoder *) (intptr_t) handle;
    return (jint) ((ecgSamples * d->audio_rate + d->ecg_rate - 1) / d->ecg_rate);
}

JNIEXPORT jint JNICALL Java_ru_ixrevia_serdechko_NativeDecoder_process(
        JNIEnv *env, jobject self, jlong handle, jshortArray audio, jfloatArray ecg) {
    (void) self;
    decoder *d = (decoder *) (intptr_t) handle;
    jsize have = (*env)->GetArrayLength(env, audio);
    jsize want = (*env)->GetArrayLength(env, ecg);
    jshort *x = (*env)->GetShortArrayElements(env, audio, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, ecg, NULL);
    int64_t origin = window_start(d, d->produced);
    int64_t used = 0;
    for (jsize i = 0; i < want; i++) {
        int64_t from = window_start(d, d->produced) - origin;
        int64_t to = window_start(d, d->produced + 1) - origin;
        if (to > have)
            break;
        double amplitude = carrier_amplitude(d, x + from, to - from);
        double mv = d->scale * (2.0 * amplitude / FULL_SCALE - 1.0);
        y[i] = (jfloat) filter(d, mv);
        d->produced++;
        used = to;
    }
    (*env)->ReleaseFloatArrayElements(env, ecg, y, 0);
    (*env)->ReleaseShortArrayElements(env, audio, x, JNI_ABORT);
    return (jint) (have - used);
}

JNIEXPORT void JNICALL Java_ru_ixrevia_serdechko_NativeDecoder_getFilterFrequencies(
        JNIEnv *env, jobject self, jlong handle, jdoubleArray out) {
    (void) self;
    decoder *d = (decoder *) (intptr_t) handle;
    jdouble f[3] = {0, 0, 0};
    if (d->filtered) {
        f[0] = HIGH_PASS_HZ;
        f[1] = LOW_PASS_HZ;
    }
    jsize n = (*env)->GetArrayLength(env, out);
    (*env)->SetDoubleArrayRegion(env, out, 0, n < 3 ? n : 3, f);
}
