/*
 * The native side of Effects: one FMOD Ex system that plays the take on one channel, with the
 * effects as DSP units on the system's chain, so that they hold for the next channel too.
 */
#include <jni.h>
#include <stddef.h>

#include "fmod.h"

#define MAX_CHANNELS 32
#define MAX_EFFECTS 8

static FMOD_SYSTEM *gSystem;
static FMOD_SOUND *gSound;
static FMOD_CHANNEL *gChannel;
static FMOD_DSP *gEffects[MAX_EFFECTS];
static int gEffectCount;

/* Releasing the system releases its sounds and DSP units too, and closes its output file. */
static void releaseSystem(void)
{
    if (gSystem) {
        FMOD_System_Release(gSystem);
        gSystem = NULL;
    }
    gSound = NULL;
    gChannel = NULL;
    gEffectCount = 0;
}

/*
 * Creates and starts a system whose output is the given type, in place of any earlier one;
 * extradriverdata names its file.
 */
static void startSystem(FMOD_OUTPUTTYPE output, void *extradriverdata)
{
    releaseSystem();
    FMOD_System_Create(&gSystem);
    FMOD_System_SetOutput(gSystem, output);
    FMOD_System_Init(gSystem, MAX_CHANNELS, FMOD_INIT_NORMAL, extradriverdata);
}

/* A new DSP unit of the given type, or NULL when no more effects fit. */
static FMOD_DSP *createEffect(FMOD_DSP_TYPE type)
{
    FMOD_DSP *dsp;
    if (gEffectCount == MAX_EFFECTS || FMOD_System_CreateDSPByType(gSystem, type, &dsp) != FMOD_OK) {
        return NULL;
    }
    return dsp;
}

static void addEffect(FMOD_DSP *dsp)
{
    FMOD_System_AddDSP(gSystem, dsp, NULL);
    gEffects[gEffectCount++] = dsp;
}

JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cBegin(JNIEnv *env, jobject thiz)
{
    startSystem(FMOD_OUTPUTTYPE_NOSOUND, NULL);
}

JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cEnd(JNIEnv *env, jobject thiz)
{
    releaseSystem();
}

JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cUpdate(JNIEnv *env, jobject thiz)
{
    if (gSystem) {
        FMOD_System_Update(gSystem);
    }
}

JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cPlaySound(JNIEnv *env, jobject thiz, jstring filePath)
{
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    if (gSound) {
        FMOD_Sound_Release(gSound);
        gSound = NULL;
        gChannel = NULL;
    }
    if (FMOD_System_CreateSound(gSystem, path, FMOD_DEFAULT, NULL, &gSound) == FMOD_OK) {
        FMOD_System_PlaySound(gSystem, FMOD_CHANNEL_FREE, gSound, 0, &gChannel);
    }
    (*env)->ReleaseStringUTFChars(env, filePath, path);
}

JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cStopSound(JNIEnv *env, jobject thiz)
{
    if (gChannel) {
        FMOD_Channel_Stop(gChannel);
    }
}

JNIEXPORT jboolean JNICALL Java_com_selbenex_voicechanger_Effects_cGetPlaying(JNIEnv *env, jobject thiz)
{
    FMOD_BOOL playing = 0;
    if (gChannel) {
        FMOD_Channel_IsPlaying(gChannel, &playing);
    }
    return playing ? JNI_TRUE : JNI_FALSE;
}

/* What plays from now on, with its effects, is written to a WAV file at filePath until cEnd. */
JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cConvertSound(JNIEnv *env, jobject thiz, jstring filePath)
{
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    startSystem(FMOD_OUTPUTTYPE_WAVWRITER, (void *) path);
    (*env)->ReleaseStringUTFChars(env, filePath, path);
}

JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cRemoveEffects(JNIEnv *env, jobject thiz)
{
    while (gEffectCount > 0) {
        FMOD_DSP *dsp = gEffects[--gEffectCount];
        FMOD_DSP_Remove(dsp);
        FMOD_DSP_Release(dsp);
    }
}

JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cApplyEcho(JNIEnv *env, jobject thiz,
        jint delay, jfloat decayratio, jfloat maxchannels, jfloat dryMix)
{
    FMOD_DSP *dsp = createEffect(FMOD_DSP_TYPE_ECHO);
    if (dsp) {
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_ECHO_DELAY, delay);
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_ECHO_DECAYRATIO, decayratio);
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_ECHO_MAXCHANNELS, maxchannels);
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_ECHO_DRYMIX, dryMix);
        addEffect(dsp);
    }
}

JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cApplyPitch(JNIEnv *env, jobject thiz,
        jfloat pitch, jint fftSize)
{
    FMOD_DSP *dsp = createEffect(FMOD_DSP_TYPE_PITCHSHIFT);
    if (dsp) {
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_PITCHSHIFT_PITCH, pitch);
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_PITCHSHIFT_FFTSIZE, fftSize);
        addEffect(dsp);
    }
}

JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cApplyTremolo(JNIEnv *env, jobject thiz,
        jfloat frequency, jfloat depth, jfloat duty, jfloat shape, jfloat skew)
{
    FMOD_DSP *dsp = createEffect(FMOD_DSP_TYPE_TREMOLO);
    if (dsp) {
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_TREMOLO_FREQUENCY, frequency);
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_TREMOLO_DEPTH, depth);
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_TREMOLO_DUTY, duty);
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_TREMOLO_SHAPE, shape);
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_TREMOLO_SKEW, skew);
        addEffect(dsp);
    }
}

JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cApplyFlange(JNIEnv *env, jobject thiz,
        jfloat depth, jfloat rate)
{
    FMOD_DSP *dsp = createEffect(FMOD_DSP_TYPE_FLANGE);
    if (dsp) {
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_FLANGE_DEPTH, depth);
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_FLANGE_RATE, rate);
        addEffect(dsp);
    }
}

JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cApplyHighPass(JNIEnv *env, jobject thiz,
        jint cutoff, jfloat resonance)
{
    FMOD_DSP *dsp = createEffect(FMOD_DSP_TYPE_HIGHPASS);
    if (dsp) {
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_HIGHPASS_CUTOFF, cutoff);
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_HIGHPASS_RESONANCE, resonance);
        addEffect(dsp);
    }
}

JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cApplyLowPass(JNIEnv *env, jobject thiz,
        jint cutoff, jfloat resonance)
{
    FMOD_DSP *dsp = createEffect(FMOD_DSP_TYPE_LOWPASS);
    if (dsp) {
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_LOWPASS_CUTOFF, cutoff);
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_LOWPASS_RESONANCE, resonance);
        addEffect(dsp);
    }
}

JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cApplyDistortion(JNIEnv *env, jobject thiz,
        jfloat level)
{
    FMOD_DSP *dsp = createEffect(FMOD_DSP_TYPE_DISTORTION);
    if (dsp) {
        FMOD_DSP_SetParameter(dsp, FMOD_DSP_DISTORTION_LEVEL, level);
        addEffect(dsp);
    }
}

JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cChangeFrequency(JNIEnv *env, jobject thiz,
        jfloat frequency)
{
    if (gChannel) {
        FMOD_Channel_SetFrequency(gChannel, frequency);
    }
}

/* Plays the channel backwards from the sound's last sample. */
JNIEXPORT void JNICALL Java_com_selbenex_voicechanger_Effects_cReverseAudio(JNIEnv *env, jobject thiz)
{
    float frequency;
    unsigned int length;
    if (!gChannel) {
        return;
    }
    FMOD_Channel_GetFrequency(gChannel, &frequency);
    FMOD_Channel_SetFrequency(gChannel, -frequency);
    FMOD_Sound_GetLength(gSound, &length, FMOD_TIMEUNIT_PCM);
    FMOD_Channel_SetPosition(gChannel, length - 1, FMOD_TIMEUNIT_PCM);
}
