/*
 * Stand-in for the FMOD Ex engine (libfmodex), serving the calls that fmod.h declares. A plain
 * engine with no sound device: it loads 16-bit PCM WAV files; each System_Update mixes the next
 * block of every playing channel, at the channel's frequency (negative plays backwards), through
 * the system's DSP units, and writes it to a WAV file when that is the output. A channel stops
 * at its sound's end. Each DSP type is its plainest textbook form.
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "fmod.h"

#define OUTPUT_RATE 44100
#define BLOCK 1024
#define MAX_CHAIN 16
#define MAX_PARAMETERS 8
#define TWO_PI 6.283185307179586

struct FMOD_SOUND {
    FMOD_SYSTEM *system;
    FMOD_SOUND *next;
    float *samples;
    unsigned int length;
    float frequency;
};

struct FMOD_CHANNEL {
    FMOD_SOUND *sound;
    double position;
    float frequency;
    int playing;
};

struct FMOD_DSP {
    FMOD_SYSTEM *system;
    FMOD_DSP *next;
    FMOD_DSP_TYPE type;
    float parameters[MAX_PARAMETERS];
    float *line;        /* delay line of the echo, pitch shift and flange */
    int lineLength;
    int cursor;
    double phase;
    float x1, x2, y1, y2; /* filter history */
};

struct FMOD_SYSTEM {
    FMOD_OUTPUTTYPE output;
    FILE *file;
    unsigned int written;
    FMOD_CHANNEL *channels;
    int channelCount;
    FMOD_DSP *chain[MAX_CHAIN];
    int chainLength;
    FMOD_SOUND *sounds;
    FMOD_DSP *dsps;
};

static void putLittleEndian(unsigned char *at, unsigned int value, int bytes)
{
    int i;
    for (i = 0; i < bytes; i++) {
        at[i] = (unsigned char) (value >> (8 * i));
    }
}

static unsigned int getLittleEndian(const unsigned char *at, int bytes)
{
    unsigned int value = 0;
    int i;
    for (i = bytes - 1; i >= 0; i--) {
        value = (value << 8) | at[i];
    }
    return value;
}

/* A 16-bit mono header at the output rate for the given number of data bytes. */
static void writeWavHeader(FILE *file, unsigned int dataBytes)
{
    unsigned char header[44];
    memcpy(header, "RIFF", 4);
    putLittleEndian(header + 4, 36 + dataBytes, 4);
    memcpy(header + 8, "WAVEfmt ", 8);
    putLittleEndian(header + 16, 16, 4);
    putLittleEndian(header + 20, 1, 2);
    putLittleEndian(header + 22, 1, 2);
    putLittleEndian(header + 24, OUTPUT_RATE, 4);
    putLittleEndian(header + 28, OUTPUT_RATE * 2, 4);
    putLittleEndian(header + 32, 2, 2);
    putLittleEndian(header + 34, 16, 2);
    memcpy(header + 36, "data", 4);
    putLittleEndian(header + 40, dataBytes, 4);
    fseek(file, 0, SEEK_SET);
    fwrite(header, 1, sizeof header, file);
}

FMOD_RESULT FMOD_System_Create(FMOD_SYSTEM **system)
{
    *system = calloc(1, sizeof **system);
    return *system ? FMOD_OK : FMOD_ERR_MEMORY;
}

FMOD_RESULT FMOD_System_SetOutput(FMOD_SYSTEM *system, FMOD_OUTPUTTYPE output)
{
    system->output = output;
    return FMOD_OK;
}

/* For the WAV writer, extradriverdata is the output file's path. */
FMOD_RESULT FMOD_System_Init(FMOD_SYSTEM *system, int maxchannels, FMOD_INITFLAGS flags, void *extradriverdata)
{
    system->channels = calloc(maxchannels, sizeof *system->channels);
    if (!system->channels) {
        return FMOD_ERR_MEMORY;
    }
    system->channelCount = maxchannels;
    if (system->output == FMOD_OUTPUTTYPE_WAVWRITER) {
        system->file = fopen(extradriverdata ? (const char *) extradriverdata : "fmodoutput.wav", "wb");
        if (!system->file) {
            return FMOD_ERR_FILE_NOTFOUND;
        }
        writeWavHeader(system->file, 0);
    }
    return FMOD_OK;
}

static void process(FMOD_DSP *dsp, float *block, int frames)
{
    float *p = dsp->parameters;
    int i, tap;
    for (i = 0; i < frames; i++) {
        float x = block[i];
        switch (dsp->type) {
        case FMOD_DSP_TYPE_ECHO: {
            /* a delay line as long as the delay, fed back at the decay ratio */
            int delay = (int) (p[FMOD_DSP_ECHO_DELAY] * OUTPUT_RATE / 1000);
            float echoed;
            if (delay < 1) delay = 1;
            if (delay > dsp->lineLength) delay = dsp->lineLength;
            dsp->cursor %= delay;
            echoed = dsp->line[dsp->cursor];
            dsp->line[dsp->cursor] = x + echoed * p[FMOD_DSP_ECHO_DECAYRATIO];
            dsp->cursor++;
            block[i] = x * p[FMOD_DSP_ECHO_DRYMIX] + echoed * p[FMOD_DSP_ECHO_WETMIX];
            break;
        }
        case FMOD_DSP_TYPE_PITCHSHIFT: {
            /* two taps half a window apart whose delays sweep at (1 - pitch), crossfaded */
            int window = (int) p[FMOD_DSP_PITCHSHIFT_FFTSIZE];
            float out = 0;
            if (window < 2) window = 2;
            if (window > dsp->lineLength - 2) window = dsp->lineLength - 2;
            dsp->line[dsp->cursor] = x;
            dsp->phase += (1 - p[FMOD_DSP_PITCHSHIFT_PITCH]) / window;
            dsp->phase -= floor(dsp->phase);
            for (tap = 0; tap < 2; tap++) {
                double phase = dsp->phase + tap * 0.5;
                double read;
                int at;
                phase -= floor(phase);
                read = dsp->cursor - phase * window + dsp->lineLength;
                at = (int) read;
                out += (1 - fabs(2 * phase - 1)) * (dsp->line[at % dsp->lineLength] * (1 - (read - at))
                        + dsp->line[(at + 1) % dsp->lineLength] * (read - at));
            }
            dsp->cursor = (dsp->cursor + 1) % dsp->lineLength;
            block[i] = out;
            break;
        }
        case FMOD_DSP_TYPE_TREMOLO:
            dsp->phase += p[FMOD_DSP_TREMOLO_FREQUENCY] / OUTPUT_RATE;
            block[i] = x * (1 - p[FMOD_DSP_TREMOLO_DEPTH] * 0.5f * (1 - (float) cos(TWO_PI * dsp->phase)));
            break;
        case FMOD_DSP_TYPE_FLANGE: {
            /* the input mixed with a copy whose short delay sweeps at the rate */
            double read;
            int at;
            dsp->line[dsp->cursor] = x;
            dsp->phase += p[FMOD_DSP_FLANGE_RATE] / OUTPUT_RATE;
            read = dsp->cursor + dsp->lineLength - 1
                    - p[FMOD_DSP_FLANGE_DEPTH] * (dsp->lineLength - 3) * 0.5 * (1 - cos(TWO_PI * dsp->phase));
            at = (int) read;
            block[i] = 0.5f * x + 0.5f * (dsp->line[at % dsp->lineLength] * (1 - (read - at))
                    + dsp->line[(at + 1) % dsp->lineLength] * (read - at));
            dsp->cursor = (dsp->cursor + 1) % dsp->lineLength;
            break;
        }
        case FMOD_DSP_TYPE_HIGHPASS:
        case FMOD_DSP_TYPE_LOWPASS: {
            /* a resonant two-pole filter with the resonance as its Q */
            int high = dsp->type == FMOD_DSP_TYPE_HIGHPASS;
            double w = TWO_PI * p[high ? FMOD_DSP_HIGHPASS_CUTOFF : FMOD_DSP_LOWPASS_CUTOFF] / OUTPUT_RATE;
            double alpha = sin(w) / (2 * p[high ? FMOD_DSP_HIGHPASS_RESONANCE : FMOD_DSP_LOWPASS_RESONANCE]);
            double b1 = high ? -(1 + cos(w)) : 1 - cos(w);
            double b0 = fabs(b1) / 2;
            float y = (float) ((b0 * x + b1 * dsp->x1 + b0 * dsp->x2 + 2 * cos(w) * dsp->y1
                    - (1 - alpha) * dsp->y2) / (1 + alpha));
            dsp->x2 = dsp->x1;
            dsp->x1 = x;
            dsp->y2 = dsp->y1;
            dsp->y1 = y;
            block[i] = y;
            break;
        }
        case FMOD_DSP_TYPE_DISTORTION: {
            float level = p[FMOD_DSP_DISTORTION_LEVEL] < 0.999f ? p[FMOD_DSP_DISTORTION_LEVEL] : 0.999f;
            float k = 2 * level / (1 - level);
            block[i] = (1 + k) * x / (1 + k * fabsf(x));
            break;
        }
        }
    }
}

FMOD_RESULT FMOD_System_Update(FMOD_SYSTEM *system)
{
    float block[BLOCK] = { 0 };
    int frames = 0, c, i;
    for (c = 0; c < system->channelCount; c++) {
        FMOD_CHANNEL *channel = &system->channels[c];
        double step = channel->frequency / OUTPUT_RATE;
        int n = 0;
        while (channel->playing && n < BLOCK) {
            double index = floor(channel->position);
            if (index < 0 || index >= channel->sound->length) {
                channel->playing = 0;
                break;
            }
            block[n++] += channel->sound->samples[(unsigned int) index];
            channel->position += step;
        }
        if (n > frames) frames = n;
    }
    if (frames == 0) {
        return FMOD_OK;
    }
    for (i = 0; i < system->chainLength; i++) {
        process(system->chain[i], block, frames);
    }
    if (system->file) {
        unsigned char pcm[BLOCK * 2];
        for (i = 0; i < frames; i++) {
            float value = block[i] * 32768;
            value = value > 32767 ? 32767 : value < -32768 ? -32768 : value;
            putLittleEndian(pcm + 2 * i, (unsigned int) (int) lrintf(value), 2);
        }
        fwrite(pcm, 2, frames, system->file);
        system->written += frames * 2;
    }
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_Release(FMOD_SYSTEM *system)
{
    while (system->sounds) {
        FMOD_Sound_Release(system->sounds);
    }
    while (system->dsps) {
        FMOD_DSP_Release(system->dsps);
    }
    if (system->file) {
        writeWavHeader(system->file, system->written);
        fclose(system->file);
    }
    free(system->channels);
    free(system);
    return FMOD_OK;
}

/* Reads a 16-bit PCM WAV file; more than one channel is mixed down to one. */
FMOD_RESULT FMOD_System_CreateSound(FMOD_SYSTEM *system, const char *name, FMOD_MODE mode, void *exinfo, FMOD_SOUND **sound)
{
    unsigned char chunk[8], format[16];
    unsigned int channels = 0, rate = 0, size, i, c;
    FMOD_SOUND *created;
    FILE *file = fopen(name, "rb");
    if (!file) {
        return FMOD_ERR_FILE_NOTFOUND;
    }
    if (fread(chunk, 1, 8, file) != 8 || memcmp(chunk, "RIFF", 4) || fread(chunk, 1, 4, file) != 4
            || memcmp(chunk, "WAVE", 4)) {
        fclose(file);
        return FMOD_ERR_FORMAT;
    }
    while (fread(chunk, 1, 8, file) == 8) {
        size = getLittleEndian(chunk + 4, 4);
        if (!memcmp(chunk, "fmt ", 4) && size >= 16 && fread(format, 1, 16, file) == 16) {
            if (getLittleEndian(format, 2) != 1 || getLittleEndian(format + 14, 2) != 16) {
                break;
            }
            channels = getLittleEndian(format + 2, 2);
            rate = getLittleEndian(format + 4, 4);
            fseek(file, (size - 16) + (size & 1), SEEK_CUR);
        } else if (!memcmp(chunk, "data", 4) && channels > 0) {
            unsigned char *data = malloc(size);
            created = calloc(1, sizeof *created);
            if (!data || !created) {
                free(data);
                free(created);
                fclose(file);
                return FMOD_ERR_MEMORY;
            }
            size = fread(data, 1, size, file);
            created->length = size / (2 * channels);
            created->samples = malloc((created->length + 1) * sizeof(float));
            for (i = 0; i < created->length; i++) {
                float sum = 0;
                for (c = 0; c < channels; c++) {
                    sum += (short) getLittleEndian(data + 2 * (i * channels + c), 2) / 32768.0f;
                }
                created->samples[i] = sum / channels;
            }
            free(data);
            fclose(file);
            created->frequency = rate;
            created->system = system;
            created->next = system->sounds;
            system->sounds = created;
            *sound = created;
            return FMOD_OK;
        } else {
            fseek(file, size + (size & 1), SEEK_CUR);
        }
    }
    fclose(file);
    return FMOD_ERR_FORMAT;
}

FMOD_RESULT FMOD_System_PlaySound(FMOD_SYSTEM *system, FMOD_CHANNELINDEX channelid, FMOD_SOUND *sound, FMOD_BOOL paused, FMOD_CHANNEL **channel)
{
    int c;
    for (c = 0; c < system->channelCount; c++) {
        FMOD_CHANNEL *candidate = &system->channels[c];
        if (!candidate->playing) {
            candidate->sound = sound;
            candidate->position = 0;
            candidate->frequency = sound->frequency;
            candidate->playing = 1;
            *channel = candidate;
            return FMOD_OK;
        }
    }
    return FMOD_ERR_CHANNEL_ALLOC;
}

FMOD_RESULT FMOD_System_CreateDSPByType(FMOD_SYSTEM *system, FMOD_DSP_TYPE type, FMOD_DSP **dsp)
{
    FMOD_DSP *created = calloc(1, sizeof *created);
    if (!created) {
        return FMOD_ERR_MEMORY;
    }
    created->type = type;
    created->lineLength = type == FMOD_DSP_TYPE_ECHO ? 5 * OUTPUT_RATE
            : type == FMOD_DSP_TYPE_PITCHSHIFT ? 4096 + 2
            : type == FMOD_DSP_TYPE_FLANGE ? OUTPUT_RATE / 100 : 0;
    created->line = calloc(created->lineLength + 1, sizeof(float));
    created->parameters[FMOD_DSP_ECHO_WETMIX] = type == FMOD_DSP_TYPE_ECHO ? 1 : 0;
    created->system = system;
    created->next = system->dsps;
    system->dsps = created;
    *dsp = created;
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_AddDSP(FMOD_SYSTEM *system, FMOD_DSP *dsp, FMOD_DSPCONNECTION **connection)
{
    if (system->chainLength == MAX_CHAIN) {
        return FMOD_ERR_MEMORY;
    }
    system->chain[system->chainLength++] = dsp;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Sound_GetLength(FMOD_SOUND *sound, unsigned int *length, FMOD_TIMEUNIT lengthtype)
{
    *length = sound->length;
    return FMOD_OK;
}

/* Channels that play the sound stop, and it leaves its system's list. */
FMOD_RESULT FMOD_Sound_Release(FMOD_SOUND *sound)
{
    FMOD_SYSTEM *system = sound->system;
    FMOD_SOUND **link = &system->sounds;
    int c;
    for (c = 0; c < system->channelCount; c++) {
        if (system->channels[c].sound == sound) {
            system->channels[c].playing = 0;
        }
    }
    while (*link != sound) {
        link = &(*link)->next;
    }
    *link = sound->next;
    free(sound->samples);
    free(sound);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_IsPlaying(FMOD_CHANNEL *channel, FMOD_BOOL *isplaying)
{
    *isplaying = channel->playing;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_Stop(FMOD_CHANNEL *channel)
{
    channel->playing = 0;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_GetFrequency(FMOD_CHANNEL *channel, float *frequency)
{
    *frequency = channel->frequency;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetFrequency(FMOD_CHANNEL *channel, float frequency)
{
    channel->frequency = frequency;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetPosition(FMOD_CHANNEL *channel, unsigned int position, FMOD_TIMEUNIT postype)
{
    channel->position = position;
    return FMOD_OK;
}

FMOD_RESULT FMOD_DSP_SetParameter(FMOD_DSP *dsp, int index, float value)
{
    if (index < 0 || index >= MAX_PARAMETERS) {
        return FMOD_ERR_INVALID_PARAM;
    }
    dsp->parameters[index] = value;
    return FMOD_OK;
}

/* Takes the unit out of its system's chain. */
FMOD_RESULT FMOD_DSP_Remove(FMOD_DSP *dsp)
{
    FMOD_SYSTEM *system = dsp->system;
    int i, kept = 0;
    for (i = 0; i < system->chainLength; i++) {
        if (system->chain[i] != dsp) {
            system->chain[kept++] = system->chain[i];
        }
    }
    system->chainLength = kept;
    return FMOD_OK;
}

FMOD_RESULT FMOD_DSP_Release(FMOD_DSP *dsp)
{
    FMOD_DSP **link = &dsp->system->dsps;
    FMOD_DSP_Remove(dsp);
    while (*link != dsp) {
        link = &(*link)->next;
    }
    *link = dsp->next;
    free(dsp->line);
    free(dsp);
    return FMOD_OK;
}
