/*
 * The native side of MainActivity: loads the recorded sound into FMOD, plays it through the selected voice
 * effect and saves it, so changed, to a WAV file. It reports back through MainActivity.fmodCallback:
 * 0 playback started, 1 playback finished, 2 saving finished, 3 saving progress (percent).
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stddef.h>
#include <stdio.h>
#include <unistd.h>

#include "fmod.h"

#define MAX_EFFECT_DSPS 4

static FMOD_SYSTEM *fmod_system = NULL;
static FMOD_SOUND *sound = NULL;
static FMOD_CHANNEL *channel = NULL;
static char sound_path[PATH_MAX];       /* the file of the current sound, which saveSound renders again */

/* play_lock guards the globals above; destroy_2 waits for the playbacks still running, playing_count,
 * before it releases the system */
static int playing_count = 0;
static pthread_mutex_t play_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t play_done = PTHREAD_COND_INITIALIZER;

static void callback(JNIEnv *env, jobject thiz, int cmd, int value)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID method = (*env)->GetMethodID(env, cls, "fmodCallback", "(II)V");

    (*env)->CallVoidMethod(env, thiz, method, cmd, value);
    (*env)->DeleteLocalRef(env, cls);
}

/* creates and starts the FMOD system once */
static int start_system(void)
{
    if (fmod_system == NULL)
    {
        if (FMOD_System_Create(&fmod_system) != FMOD_OK)
        {
            fmod_system = NULL;
            return 0;
        }
        if (FMOD_System_Init(fmod_system, 32, FMOD_INIT_NORMAL, NULL) != FMOD_OK)
        {
            FMOD_System_Release(fmod_system);
            fmod_system = NULL;
            return 0;
        }
    }
    return 1;
}

static void add_dsp(FMOD_SYSTEM *system, FMOD_CHANNEL *ch, FMOD_DSP_TYPE type, FMOD_DSP **dsps, int *count,
                    int param1, float value1, int param2, float value2)
{
    FMOD_DSP *dsp;

    if (FMOD_System_CreateDSPByType(system, type, &dsp) != FMOD_OK)
        return;
    FMOD_DSP_SetParameterFloat(dsp, param1, value1);
    if (param2 >= 0)
        FMOD_DSP_SetParameterFloat(dsp, param2, value2);
    FMOD_Channel_AddDSP(ch, FMOD_CHANNELCONTROL_DSP_HEAD, dsp);
    dsps[(*count)++] = dsp;
}

/*
 * Puts the effect of `option`, an index into MainActivity.voiceNames (-1 none), on a paused channel.
 * Returns the number of DSP units it created into dsps, to release when the channel is done.
 */
static int apply_effect(FMOD_SYSTEM *system, FMOD_CHANNEL *ch, int option, FMOD_DSP **dsps)
{
    int n = 0;
    float frequency;

    switch (option)
    {
        case 0: /* HELIUM: the highest voice */
            add_dsp(system, ch, FMOD_DSP_TYPE_PITCHSHIFT, dsps, &n, FMOD_DSP_PITCHSHIFT_PITCH, 2.0f, -1, 0);
            break;
        case 1: /* CAVE: a fading echo */
            add_dsp(system, ch, FMOD_DSP_TYPE_ECHO, dsps, &n, FMOD_DSP_ECHO_DELAY, 250, FMOD_DSP_ECHO_WETLEVEL, -6);
            break;
        case 2: /* CYBORG: a deeper voice through a short metallic comb */
            add_dsp(system, ch, FMOD_DSP_TYPE_PITCHSHIFT, dsps, &n, FMOD_DSP_PITCHSHIFT_PITCH, 0.8f, -1, 0);
            add_dsp(system, ch, FMOD_DSP_TYPE_ECHO, dsps, &n, FMOD_DSP_ECHO_DELAY, 20, FMOD_DSP_ECHO_FEEDBACK, 60);
            break;
        case 3: /* MEGAPHONE: a narrow band, distorted */
            add_dsp(system, ch, FMOD_DSP_TYPE_HIGHPASS, dsps, &n, FMOD_DSP_HIGHPASS_CUTOFF, 800, -1, 0);
            add_dsp(system, ch, FMOD_DSP_TYPE_LOWPASS, dsps, &n, FMOD_DSP_LOWPASS_CUTOFF, 3000, -1, 0);
            add_dsp(system, ch, FMOD_DSP_TYPE_DISTORTION, dsps, &n, FMOD_DSP_DISTORTION_LEVEL, 0.7f, -1, 0);
            break;
        case 4: /* ROBOT: a ringing metallic comb, a little distorted */
            add_dsp(system, ch, FMOD_DSP_TYPE_ECHO, dsps, &n, FMOD_DSP_ECHO_DELAY, 10, FMOD_DSP_ECHO_FEEDBACK, 60);
            add_dsp(system, ch, FMOD_DSP_TYPE_DISTORTION, dsps, &n, FMOD_DSP_DISTORTION_LEVEL, 0.3f, -1, 0);
            break;
        case 5: /* DEMON: a low voice */
            add_dsp(system, ch, FMOD_DSP_TYPE_PITCHSHIFT, dsps, &n, FMOD_DSP_PITCHSHIFT_PITCH, 0.6f, -1, 0);
            break;
        case 6: /* CHILD: a higher voice */
            add_dsp(system, ch, FMOD_DSP_TYPE_PITCHSHIFT, dsps, &n, FMOD_DSP_PITCHSHIFT_PITCH, 1.5f, -1, 0);
            break;
        case 7: /* ALIEN: a fast warbling flange */
            add_dsp(system, ch, FMOD_DSP_TYPE_FLANGE, dsps, &n, FMOD_DSP_FLANGE_DEPTH, 1.0f, FMOD_DSP_FLANGE_RATE, 6.0f);
            break;
        case 8: /* ALIEN 2: a higher voice, warbling in volume */
            add_dsp(system, ch, FMOD_DSP_TYPE_PITCHSHIFT, dsps, &n, FMOD_DSP_PITCHSHIFT_PITCH, 1.3f, -1, 0);
            add_dsp(system, ch, FMOD_DSP_TYPE_TREMOLO, dsps, &n, FMOD_DSP_TREMOLO_FREQUENCY, 8.0f, FMOD_DSP_TREMOLO_DEPTH, 0.8f);
            break;
        case 9: /* DRUNK: slowed down, swaying */
            if (FMOD_Channel_GetFrequency(ch, &frequency) == FMOD_OK)
                FMOD_Channel_SetFrequency(ch, frequency * 0.75f);
            add_dsp(system, ch, FMOD_DSP_TYPE_FLANGE, dsps, &n, FMOD_DSP_FLANGE_DEPTH, 1.0f, FMOD_DSP_FLANGE_RATE, 0.5f);
            add_dsp(system, ch, FMOD_DSP_TYPE_TREMOLO, dsps, &n, FMOD_DSP_TREMOLO_FREQUENCY, 1.0f, FMOD_DSP_TREMOLO_DEPTH, 0.5f);
            break;
    }
    return n;
}

static void release_dsps(FMOD_DSP **dsps, int count)
{
    while (count > 0)
        FMOD_DSP_Release(dsps[--count]);
}

JNIEXPORT void JNICALL Java_com_torneto_simplevoicechanger_MainActivity_init(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&play_lock);
    start_system();
    pthread_mutex_unlock(&play_lock);
}

JNIEXPORT void JNICALL Java_com_torneto_simplevoicechanger_MainActivity_initSound(JNIEnv *env, jobject thiz,
                                                                                   jstring path)
{
    const char *file;

    pthread_mutex_lock(&play_lock);
    if (start_system())
    {
        if (sound != NULL)
            FMOD_Sound_Release(sound);
        file = (*env)->GetStringUTFChars(env, path, NULL);
        snprintf(sound_path, sizeof(sound_path), "%s", file);
        if (FMOD_System_CreateSound(fmod_system, file, FMOD_DEFAULT, NULL, &sound) != FMOD_OK)
            sound = NULL;
        (*env)->ReleaseStringUTFChars(env, path, file);
    }
    pthread_mutex_unlock(&play_lock);
}

JNIEXPORT void JNICALL Java_com_torneto_simplevoicechanger_MainActivity_stopSound(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&play_lock);
    if (channel != NULL)
        FMOD_Channel_Stop(channel);
    pthread_mutex_unlock(&play_lock);
}

JNIEXPORT void JNICALL Java_com_torneto_simplevoicechanger_MainActivity_closeSound(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&play_lock);
    if (sound != NULL)
    {
        FMOD_Sound_Release(sound);
        sound = NULL;
    }
    sound_path[0] = '\0';
    pthread_mutex_unlock(&play_lock);
}

/* plays the sound through the effect and returns when it has ended or was stopped */
JNIEXPORT void JNICALL Java_com_torneto_simplevoicechanger_MainActivity_playSound(JNIEnv *env, jobject thiz,
                                                                                   jint option, jint sampleRate)
{
    FMOD_SYSTEM *system;
    FMOD_DSP *dsps[MAX_EFFECT_DSPS];
    FMOD_CHANNEL *ch;
    FMOD_BOOL playing = 1;
    int count;

    pthread_mutex_lock(&play_lock);
    system = fmod_system;
    if (system == NULL || sound == NULL)
    {
        pthread_mutex_unlock(&play_lock);
        return;
    }
    if (channel != NULL)
        FMOD_Channel_Stop(channel);
    if (FMOD_System_PlaySound(system, sound, NULL, 1, &ch) != FMOD_OK)
    {
        pthread_mutex_unlock(&play_lock);
        return;
    }
    count = apply_effect(system, ch, option, dsps);
    FMOD_Channel_SetPaused(ch, 0);
    channel = ch;
    playing_count++;
    pthread_mutex_unlock(&play_lock);

    callback(env, thiz, 0, 0);
    while (playing)
    {
        FMOD_System_Update(system);
        usleep(10000);
        if (FMOD_Channel_IsPlaying(ch, &playing) != FMOD_OK)
            break;
    }
    release_dsps(dsps, count);

    pthread_mutex_lock(&play_lock);
    if (channel == ch)
        channel = NULL;
    playing_count--;
    pthread_cond_broadcast(&play_done);
    pthread_mutex_unlock(&play_lock);

    callback(env, thiz, 1, 0);
}

/* renders the sound through the effect into a WAV file at path, in non-realtime */
JNIEXPORT void JNICALL Java_com_torneto_simplevoicechanger_MainActivity_saveSound(JNIEnv *env, jobject thiz,
                                                                                   jint option, jstring path)
{
    FMOD_SYSTEM *writer;
    FMOD_SOUND *source;
    FMOD_CHANNEL *ch;
    FMOD_DSP *dsps[MAX_EFFECT_DSPS];
    FMOD_BOOL playing = 1;
    unsigned int length = 0, position = 0;
    int count, percent, last = -1;
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);

    if (FMOD_System_Create(&writer) == FMOD_OK)
    {
        FMOD_System_SetOutput(writer, FMOD_OUTPUTTYPE_WAVWRITER_NRT);
        if (FMOD_System_Init(writer, 32, FMOD_INIT_STREAM_FROM_UPDATE, (void *) file) == FMOD_OK
            && FMOD_System_CreateSound(writer, sound_path, FMOD_DEFAULT, NULL, &source) == FMOD_OK)
        {
            FMOD_Sound_GetLength(source, &length, FMOD_TIMEUNIT_MS);
            if (FMOD_System_PlaySound(writer, source, NULL, 1, &ch) == FMOD_OK)
            {
                count = apply_effect(writer, ch, option, dsps);
                FMOD_Channel_SetPaused(ch, 0);
                while (playing)
                {
                    FMOD_System_Update(writer);
                    if (FMOD_Channel_IsPlaying(ch, &playing) != FMOD_OK)
                        break;
                    FMOD_Channel_GetPosition(ch, &position, FMOD_TIMEUNIT_MS);
                    percent = !playing || length == 0 ? 100 : (int) ((unsigned long long) position * 100 / length);
                    if (percent != last)
                    {
                        last = percent;
                        callback(env, thiz, 3, percent);
                    }
                }
                release_dsps(dsps, count);
            }
            FMOD_Sound_Release(source);
        }
        FMOD_System_Release(writer);
    }
    (*env)->ReleaseStringUTFChars(env, path, file);
    callback(env, thiz, 2, 0);
}

JNIEXPORT void JNICALL Java_com_torneto_simplevoicechanger_MainActivity_destroy_12(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&play_lock);
    if (channel != NULL)
        FMOD_Channel_Stop(channel);
    while (playing_count > 0)
        pthread_cond_wait(&play_done, &play_lock);
    if (sound != NULL)
    {
        FMOD_Sound_Release(sound);
        sound = NULL;
    }
    if (fmod_system != NULL)
    {
        FMOD_System_Release(fmod_system);
        fmod_system = NULL;
    }
    pthread_mutex_unlock(&play_lock);
}
