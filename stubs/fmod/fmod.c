/*
 * Stand-in for FMOD's low level engine (libfmod), which cannot be had here: the functions of fmod.h that
 * the wrapper calls, doing the real audio work. A sound is a 16-bit PCM WAV file read whole into memory
 * (mixed down to mono); a channel plays it at its frequency, resampled to the mixer's rate, through the
 * DSP units added to it. The default output plays to no device: each update mixes, and drops, the time
 * passed since the last one, so a playback lasts as long as the sound. FMOD_OUTPUTTYPE_WAVWRITER_NRT
 * writes one block to the WAV file named at init on each update, as FMOD's non-realtime WAV writer does,
 * and completes the file's header when the system is released. One lock serialises every call.
 */
#include "fmod.h"

#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MIX_RATE        48000   /* FMOD's default software mixer rate */
#define OUT_CHANNELS    2       /* FMOD's default speaker mode, stereo */
#define NRT_BLOCK       1024    /* frames written by one non-realtime update */
#define MAX_DSPS        8
#define ECHO_MAX_MS     5000
#define FLANGE_MAX_MS   10
#define PITCH_WINDOW    2048    /* frames of the pitch shifter's overlapping grains */

struct FMOD_SOUND
{
    FMOD_SYSTEM *system;
    float *data;
    unsigned int length;        /* frames */
    float frequency;
};

struct FMOD_DSP
{
    FMOD_DSP_TYPE type;
    float param[4];
    float *line;                /* delay line */
    int linelen, pos;
    double phase;               /* LFO phase, or the pitch shifter's delay */
    float b0, b1, b2, a1, a2, x1, x2, y1, y2;   /* biquad filter */
};

struct FMOD_CHANNEL
{
    FMOD_SOUND *sound;
    double position;            /* frames into the sound */
    float frequency;
    FMOD_BOOL playing, paused;
    FMOD_DSP *dsp[MAX_DSPS];    /* in processing order: the tail, next to the sound, first */
    int numdsps;
    FMOD_CHANNEL *next;
};

struct FMOD_SYSTEM
{
    FMOD_OUTPUTTYPE output;
    int initialized;
    FILE *wav;
    unsigned int written;       /* bytes of sample data in the WAV file */
    double last;                /* seconds at which realtime mixing stands */
    FMOD_CHANNEL *channels;     /* every channel played, so that a handle stays valid until release */
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static FMOD_RESULT unlock(FMOD_RESULT result)
{
    pthread_mutex_unlock(&lock);
    return result;
}

static double now(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static float db_to_gain(float db)
{
    return powf(10.0f, db / 20.0f);
}

/* reads the delay line `delay` frames (fractional) behind its write position */
static float read_line(FMOD_DSP *d, double delay)
{
    double p = d->pos - delay;
    int i0, i1;
    float f;

    while (p < 0)
        p += d->linelen;
    i0 = (int) p % d->linelen;
    i1 = (i0 + 1) % d->linelen;
    f = (float) (p - (int) p);
    return d->line[i0] + (d->line[i1] - d->line[i0]) * f;
}

static void set_filter(FMOD_DSP *d)
{
    float cutoff = fminf(d->param[0], MIX_RATE * 0.45f);
    float w0 = 2.0f * (float) M_PI * cutoff / MIX_RATE;
    float alpha = sinf(w0) / (2.0f * fmaxf(d->param[1], 0.1f));
    float c = cosf(w0);
    float a0 = 1.0f + alpha;

    if (d->type == FMOD_DSP_TYPE_LOWPASS)
    {
        d->b0 = d->b2 = (1.0f - c) / 2.0f / a0;
        d->b1 = (1.0f - c) / a0;
    }
    else
    {
        d->b0 = d->b2 = (1.0f + c) / 2.0f / a0;
        d->b1 = -(1.0f + c) / a0;
    }
    d->a1 = -2.0f * c / a0;
    d->a2 = (1.0f - alpha) / a0;
}

static float dsp_process(FMOD_DSP *d, float x)
{
    float y, mix, k;
    double delay;

    switch (d->type)
    {
        case FMOD_DSP_TYPE_LOWPASS:
        case FMOD_DSP_TYPE_HIGHPASS:
            y = d->b0 * x + d->b1 * d->x1 + d->b2 * d->x2 - d->a1 * d->y1 - d->a2 * d->y2;
            d->x2 = d->x1;
            d->x1 = x;
            d->y2 = d->y1;
            d->y1 = y;
            return y;

        case FMOD_DSP_TYPE_ECHO:
            y = read_line(d, fmax(1.0, d->param[FMOD_DSP_ECHO_DELAY] * MIX_RATE / 1000.0));
            d->line[d->pos] = x + y * d->param[FMOD_DSP_ECHO_FEEDBACK] / 100.0f;
            d->pos = (d->pos + 1) % d->linelen;
            return x * db_to_gain(d->param[FMOD_DSP_ECHO_DRYLEVEL]) + y * db_to_gain(d->param[FMOD_DSP_ECHO_WETLEVEL]);

        case FMOD_DSP_TYPE_FLANGE:
            d->line[d->pos] = x;
            delay = 1.0 + d->param[FMOD_DSP_FLANGE_DEPTH] * (d->linelen - 3) * (0.5 - 0.5 * cos(2.0 * M_PI * d->phase));
            y = read_line(d, delay);
            d->pos = (d->pos + 1) % d->linelen;
            d->phase = fmod(d->phase + d->param[FMOD_DSP_FLANGE_RATE] / MIX_RATE, 1.0);
            mix = d->param[FMOD_DSP_FLANGE_MIX] / 100.0f;
            return x * (1.0f - mix) + y * mix;

        case FMOD_DSP_TYPE_DISTORTION:
            k = fminf(d->param[FMOD_DSP_DISTORTION_LEVEL], 0.99f);
            k = 2.0f * k / (1.0f - k);
            return (1.0f + k) * x / (1.0f + k * fabsf(x));

        case FMOD_DSP_TYPE_PITCHSHIFT:
            /* two grains read the delay line at the pitch's speed, half a window apart, each faded in
             * and out so that one is silent where its delay wraps */
            d->line[d->pos] = x;
            d->phase = fmod(d->phase - (d->param[FMOD_DSP_PITCHSHIFT_PITCH] - 1.0) + PITCH_WINDOW, PITCH_WINDOW);
            delay = fmod(d->phase + PITCH_WINDOW / 2, PITCH_WINDOW);
            k = (float) (0.5 - 0.5 * cos(2.0 * M_PI * d->phase / PITCH_WINDOW));
            y = k * read_line(d, d->phase) + (1.0f - k) * read_line(d, delay);
            d->pos = (d->pos + 1) % d->linelen;
            return y;

        case FMOD_DSP_TYPE_TREMOLO:
            y = x * (1.0f - d->param[FMOD_DSP_TREMOLO_DEPTH] * (float) (0.5 - 0.5 * cos(2.0 * M_PI * d->phase)));
            d->phase = fmod(d->phase + d->param[FMOD_DSP_TREMOLO_FREQUENCY] / MIX_RATE, 1.0);
            return y;
    }
    return x;
}

/* adds `frames` frames of every playing channel to out; a channel stops at the end of its sound */
static void mix(FMOD_SYSTEM *system, float *out, int frames)
{
    FMOD_CHANNEL *c;
    unsigned int i0;
    float x, next;
    int i, k;

    memset(out, 0, frames * sizeof(float));
    for (c = system->channels; c != NULL; c = c->next)
    {
        if (!c->playing || c->paused)
            continue;
        for (i = 0; i < frames; i++)
        {
            if (c->position >= c->sound->length)
            {
                c->playing = 0;
                break;
            }
            i0 = (unsigned int) c->position;
            next = i0 + 1 < c->sound->length ? c->sound->data[i0 + 1] : 0.0f;
            x = c->sound->data[i0] + (next - c->sound->data[i0]) * (float) (c->position - i0);
            for (k = 0; k < c->numdsps; k++)
                x = dsp_process(c->dsp[k], x);
            out[i] += x;
            c->position += c->frequency / MIX_RATE;
        }
    }
}

static void put16(unsigned char *p, unsigned int v)
{
    p[0] = v & 0xFF;
    p[1] = (v >> 8) & 0xFF;
}

static void put32(unsigned char *p, unsigned int v)
{
    put16(p, v & 0xFFFF);
    put16(p + 2, v >> 16);
}

static void write_header(FMOD_SYSTEM *system)
{
    unsigned char h[44];

    memcpy(h, "RIFF", 4);
    put32(h + 4, 36 + system->written);
    memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16);
    put16(h + 20, 1);                               /* PCM */
    put16(h + 22, OUT_CHANNELS);
    put32(h + 24, MIX_RATE);
    put32(h + 28, MIX_RATE * OUT_CHANNELS * 2);
    put16(h + 32, OUT_CHANNELS * 2);
    put16(h + 34, 16);
    memcpy(h + 36, "data", 4);
    put32(h + 40, system->written);
    fseek(system->wav, 0, SEEK_SET);
    fwrite(h, 1, sizeof(h), system->wav);
    fseek(system->wav, 0, SEEK_END);
}

static void write_block(FMOD_SYSTEM *system)
{
    float out[NRT_BLOCK];
    unsigned char pcm[NRT_BLOCK * OUT_CHANNELS * 2];
    int i, ch, v;

    mix(system, out, NRT_BLOCK);
    for (i = 0; i < NRT_BLOCK; i++)
    {
        v = (int) lrintf(fmaxf(-1.0f, fminf(1.0f, out[i])) * 32767.0f);
        for (ch = 0; ch < OUT_CHANNELS; ch++)
            put16(pcm + (i * OUT_CHANNELS + ch) * 2, (unsigned int) v);
    }
    system->written += fwrite(pcm, 1, sizeof(pcm), system->wav);
}

/* realtime output: mixes the time passed since the last call, for no device to hear */
static void advance(FMOD_SYSTEM *system)
{
    float out[4096];
    double t = now();
    int frames;

    if (system->output == FMOD_OUTPUTTYPE_WAVWRITER_NRT)
        return;
    if (t - system->last > 60.0)
        system->last = t - 60.0;    /* a longer backlog is dropped */
    frames = (int) ((t - system->last) * MIX_RATE);
    if (frames <= 0)
        return;
    system->last += (double) frames / MIX_RATE;
    while (frames > 0)
    {
        mix(system, out, frames < 4096 ? frames : 4096);
        frames -= 4096;
    }
}

static unsigned int get32(const unsigned char *p)
{
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned int) p[3] << 24);
}

static FMOD_RESULT read_wav(FILE *f, FMOD_SOUND *sound)
{
    unsigned char h[16];
    unsigned int size, i, channels = 0, bits = 0, n;
    short *pcm;
    int ch;

    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) != 0 || memcmp(h + 8, "WAVE", 4) != 0)
        return FMOD_ERR_FORMAT;
    while (fread(h, 1, 8, f) == 8)
    {
        size = get32(h + 4);
        if (memcmp(h, "fmt ", 4) == 0 && size >= 16)
        {
            if (fread(h, 1, 16, f) != 16 || h[0] != 1 || h[1] != 0)
                return FMOD_ERR_FORMAT;
            channels = h[2] | (h[3] << 8);
            sound->frequency = (float) get32(h + 4);
            bits = h[14] | (h[15] << 8);
            fseek(f, size - 16 + (size & 1), SEEK_CUR);
        }
        else if (memcmp(h, "data", 4) == 0)
        {
            if (channels == 0 || bits != 16 || sound->frequency <= 0)
                return FMOD_ERR_FORMAT;
            pcm = malloc(size);
            sound->data = malloc((size / (2 * channels) + 1) * sizeof(float));
            if (pcm == NULL || sound->data == NULL)
            {
                free(pcm);
                return FMOD_ERR_MEMORY;
            }
            /* a file still being written may hold less than its header says */
            n = (unsigned int) fread(pcm, 1, size, f) / (2 * channels);
            for (i = 0; i < n; i++)
            {
                float sum = 0;
                for (ch = 0; ch < (int) channels; ch++)
                {
                    unsigned char *p = (unsigned char *) (pcm + i * channels + ch);
                    sum += (short) (p[0] | (p[1] << 8)) / 32768.0f;
                }
                sound->data[i] = sum / channels;
            }
            sound->length = n;
            free(pcm);
            return FMOD_OK;
        }
        else
        {
            fseek(f, size + (size & 1), SEEK_CUR);
        }
    }
    return FMOD_ERR_FORMAT;
}

FMOD_RESULT FMOD_System_Create(FMOD_SYSTEM **system)
{
    *system = calloc(1, sizeof(FMOD_SYSTEM));
    return *system == NULL ? FMOD_ERR_MEMORY : FMOD_OK;
}

FMOD_RESULT FMOD_System_SetOutput(FMOD_SYSTEM *system, FMOD_OUTPUTTYPE output)
{
    pthread_mutex_lock(&lock);
    if (system->initialized)
        return unlock(FMOD_ERR_INITIALIZED);
    system->output = output;
    return unlock(FMOD_OK);
}

FMOD_RESULT FMOD_System_Init(FMOD_SYSTEM *system, int maxchannels, FMOD_INITFLAGS flags, void *extradriverdata)
{
    pthread_mutex_lock(&lock);
    if (system->initialized)
        return unlock(FMOD_ERR_INITIALIZED);
    if (system->output == FMOD_OUTPUTTYPE_WAVWRITER_NRT)
    {
        system->wav = fopen(extradriverdata != NULL ? (const char *) extradriverdata : "fmodoutput.wav", "wb");
        if (system->wav == NULL)
            return unlock(FMOD_ERR_FILE_NOTFOUND);
        write_header(system);
    }
    system->last = now();
    system->initialized = 1;
    return unlock(FMOD_OK);
}

FMOD_RESULT FMOD_System_Update(FMOD_SYSTEM *system)
{
    pthread_mutex_lock(&lock);
    if (!system->initialized)
        return unlock(FMOD_ERR_UNINITIALIZED);
    if (system->wav != NULL)
        write_block(system);
    else
        advance(system);
    return unlock(FMOD_OK);
}

FMOD_RESULT FMOD_System_Release(FMOD_SYSTEM *system)
{
    FMOD_CHANNEL *c, *next;

    pthread_mutex_lock(&lock);
    if (system->wav != NULL)
    {
        write_header(system);
        fclose(system->wav);
    }
    for (c = system->channels; c != NULL; c = next)
    {
        next = c->next;
        free(c);
    }
    free(system);
    return unlock(FMOD_OK);
}

FMOD_RESULT FMOD_System_CreateSound(FMOD_SYSTEM *system, const char *name_or_data, FMOD_MODE mode,
                                    FMOD_CREATESOUNDEXINFO *exinfo, FMOD_SOUND **sound)
{
    FILE *f;
    FMOD_RESULT result;

    pthread_mutex_lock(&lock);
    if (!system->initialized)
        return unlock(FMOD_ERR_UNINITIALIZED);
    f = fopen(name_or_data, "rb");
    if (f == NULL)
        return unlock(FMOD_ERR_FILE_NOTFOUND);
    *sound = calloc(1, sizeof(FMOD_SOUND));
    if (*sound == NULL)
    {
        fclose(f);
        return unlock(FMOD_ERR_MEMORY);
    }
    (*sound)->system = system;
    result = read_wav(f, *sound);
    fclose(f);
    if (result != FMOD_OK)
    {
        free((*sound)->data);
        free(*sound);
        *sound = NULL;
    }
    return unlock(result);
}

FMOD_RESULT FMOD_System_CreateDSPByType(FMOD_SYSTEM *system, FMOD_DSP_TYPE type, FMOD_DSP **dsp)
{
    /* FMOD's documented defaults */
    static const float defaults[][4] = {
        [FMOD_DSP_TYPE_LOWPASS] = { 5000, 1 },
        [FMOD_DSP_TYPE_HIGHPASS] = { 5000, 1 },
        [FMOD_DSP_TYPE_ECHO] = { 500, 50, 0, 0 },
        [FMOD_DSP_TYPE_FLANGE] = { 50, 1, 0.1f },
        [FMOD_DSP_TYPE_DISTORTION] = { 0.5f },
        [FMOD_DSP_TYPE_PITCHSHIFT] = { 1 },
        [FMOD_DSP_TYPE_TREMOLO] = { 5, 1 },
    };
    FMOD_DSP *d;

    if (type < FMOD_DSP_TYPE_LOWPASS || type > FMOD_DSP_TYPE_TREMOLO)
        return FMOD_ERR_INVALID_PARAM;
    d = calloc(1, sizeof(FMOD_DSP));
    if (d == NULL)
        return FMOD_ERR_MEMORY;
    d->type = type;
    memcpy(d->param, defaults[type], sizeof(d->param));
    if (type == FMOD_DSP_TYPE_ECHO)
        d->linelen = ECHO_MAX_MS * MIX_RATE / 1000 + 2;
    else if (type == FMOD_DSP_TYPE_FLANGE)
        d->linelen = FLANGE_MAX_MS * MIX_RATE / 1000 + 2;
    else if (type == FMOD_DSP_TYPE_PITCHSHIFT)
        d->linelen = PITCH_WINDOW + 2;
    if (d->linelen > 0)
    {
        d->line = calloc(d->linelen, sizeof(float));
        if (d->line == NULL)
        {
            free(d);
            return FMOD_ERR_MEMORY;
        }
    }
    if (type == FMOD_DSP_TYPE_LOWPASS || type == FMOD_DSP_TYPE_HIGHPASS)
        set_filter(d);
    *dsp = d;
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_PlaySound(FMOD_SYSTEM *system, FMOD_SOUND *sound, FMOD_CHANNELGROUP *channelgroup,
                                  FMOD_BOOL paused, FMOD_CHANNEL **channel)
{
    FMOD_CHANNEL *c;

    pthread_mutex_lock(&lock);
    if (!system->initialized || sound == NULL)
        return unlock(sound == NULL ? FMOD_ERR_INVALID_PARAM : FMOD_ERR_UNINITIALIZED);
    c = calloc(1, sizeof(FMOD_CHANNEL));
    if (c == NULL)
        return unlock(FMOD_ERR_MEMORY);
    advance(system);
    c->sound = sound;
    c->frequency = sound->frequency;
    c->playing = 1;
    c->paused = paused;
    c->next = system->channels;
    system->channels = c;
    *channel = c;
    return unlock(FMOD_OK);
}

FMOD_RESULT FMOD_Sound_GetLength(FMOD_SOUND *sound, unsigned int *length, FMOD_TIMEUNIT lengthtype)
{
    if (lengthtype != FMOD_TIMEUNIT_MS)
        return FMOD_ERR_INVALID_PARAM;
    *length = (unsigned int) ((double) sound->length * 1000 / sound->frequency);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Sound_Release(FMOD_SOUND *sound)
{
    FMOD_CHANNEL *c;

    pthread_mutex_lock(&lock);
    /* channels playing the sound stop */
    for (c = sound->system->channels; c != NULL; c = c->next)
    {
        if (c->sound == sound)
        {
            c->playing = 0;
            c->sound = NULL;
        }
    }
    free(sound->data);
    free(sound);
    return unlock(FMOD_OK);
}

FMOD_RESULT FMOD_Channel_Stop(FMOD_CHANNEL *channel)
{
    pthread_mutex_lock(&lock);
    channel->playing = 0;
    return unlock(FMOD_OK);
}

FMOD_RESULT FMOD_Channel_SetPaused(FMOD_CHANNEL *channel, FMOD_BOOL paused)
{
    pthread_mutex_lock(&lock);
    if (channel->sound != NULL)
        advance(channel->sound->system);
    channel->paused = paused;
    return unlock(FMOD_OK);
}

FMOD_RESULT FMOD_Channel_IsPlaying(FMOD_CHANNEL *channel, FMOD_BOOL *isplaying)
{
    pthread_mutex_lock(&lock);
    *isplaying = channel->playing;
    return unlock(FMOD_OK);
}

FMOD_RESULT FMOD_Channel_GetFrequency(FMOD_CHANNEL *channel, float *frequency)
{
    pthread_mutex_lock(&lock);
    *frequency = channel->frequency;
    return unlock(FMOD_OK);
}

FMOD_RESULT FMOD_Channel_SetFrequency(FMOD_CHANNEL *channel, float frequency)
{
    pthread_mutex_lock(&lock);
    channel->frequency = frequency;
    return unlock(FMOD_OK);
}

FMOD_RESULT FMOD_Channel_GetPosition(FMOD_CHANNEL *channel, unsigned int *position, FMOD_TIMEUNIT postype)
{
    pthread_mutex_lock(&lock);
    if (postype != FMOD_TIMEUNIT_MS)
        return unlock(FMOD_ERR_INVALID_PARAM);
    *position = channel->sound != NULL ? (unsigned int) (channel->position * 1000 / channel->sound->frequency) : 0;
    return unlock(FMOD_OK);
}

FMOD_RESULT FMOD_Channel_AddDSP(FMOD_CHANNEL *channel, int index, FMOD_DSP *dsp)
{
    int at;

    pthread_mutex_lock(&lock);
    /* index 0, the head, is next to the output: the last to process */
    if (index == FMOD_CHANNELCONTROL_DSP_HEAD)
        index = 0;
    if (index < 0 || index > channel->numdsps || channel->numdsps == MAX_DSPS)
        return unlock(FMOD_ERR_INVALID_PARAM);
    at = channel->numdsps - index;
    memmove(channel->dsp + at + 1, channel->dsp + at, (channel->numdsps - at) * sizeof(FMOD_DSP *));
    channel->dsp[at] = dsp;
    channel->numdsps++;
    return unlock(FMOD_OK);
}

FMOD_RESULT FMOD_DSP_SetParameterFloat(FMOD_DSP *dsp, int index, float value)
{
    pthread_mutex_lock(&lock);
    if (index < 0 || index >= 4)
        return unlock(FMOD_ERR_INVALID_PARAM);
    dsp->param[index] = value;
    if (dsp->type == FMOD_DSP_TYPE_LOWPASS || dsp->type == FMOD_DSP_TYPE_HIGHPASS)
        set_filter(dsp);
    return unlock(FMOD_OK);
}

FMOD_RESULT FMOD_DSP_Release(FMOD_DSP *dsp)
{
    free(dsp->line);
    free(dsp);
    return FMOD_OK;
}
