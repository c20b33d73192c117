/*
 * Stand-in for the native DirectShow capture driver "jmdshow" (a device driver, not rebuilt here).
 * It implements the native methods of com.zalrelix.media.protocol.dshow.DShowCapture so that the
 * project's Java code runs without a capture card:
 * - devices: the names in JMDSHOW_DEVICES, separated by ';' (set but empty: none); unset: two,
 *   "Stand-in Camera" and "Stand-in TV Card";
 * - formats of every device: RGB 320x240 at 24 bits and YUY2 640x480 at 16 bits;
 * - device 0 has no crossbar and no tuner; every other device has a crossbar with the inputs
 *   VideoTuner, VideoComposite, VideoSVideo, AudioLine and the outputs VideoDecoder, AudioDecoder,
 *   and a tuner with two inputs (type 0 cable, 1 antenna);
 * - frames: a pattern that changes with every frame, in the size of the current format;
 * - JMDSHOW_INIT_DELAY_MS makes nInitialize sleep that long, as a slow driver would.
 * Crossbar routes, tuner settings and the current format are kept per device for the whole
 * process; the open device and the capture state belong to each DShowCapture object.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) JNICALL Java_com_zalrelix_media_protocol_dshow_DShowCapture_##name

#define MAX_DEVICES 16
#define MAX_NAME 128
#define MAX_OBJECTS 64
#define FORMAT_COUNT 2
#define INPUT_COUNT 4
#define OUTPUT_COUNT 2
#define TUNER_INPUTS 2
#define AUDIO_TYPE 4096

/* fourcc, width, height, bits per pixel; fourcc 0 is RGB */
static const int FORMATS[FORMAT_COUNT][4] = {
    {0, 320, 240, 24},
    {'Y' | ('U' << 8) | ('Y' << 16) | ('2' << 24), 640, 480, 16}
};
static const int INPUT_TYPES[INPUT_COUNT] = {1, 2, 3, AUDIO_TYPE + 1};
static const int OUTPUT_TYPES[OUTPUT_COUNT] = {12, AUDIO_TYPE + 9};

typedef struct {
    int format;
    int routes[OUTPUT_COUNT];
    int tunerInput;
    int tunerTypes[TUNER_INPUTS];
} Device;

typedef struct {
    jweak obj;
    int device;
    int started;
    unsigned int frame;
} Instance;

static Device devices[MAX_DEVICES];
static int devicesReady = 0;
static Instance instances[MAX_OBJECTS];

static int deviceNames(char names[MAX_DEVICES][MAX_NAME]) {
    const char *list = getenv("JMDSHOW_DEVICES");
    int count = 0;
    if (list == NULL) {
        strcpy(names[0], "Stand-in Camera");
        strcpy(names[1], "Stand-in TV Card");
        return 2;
    }
    while (*list != '\0' && count < MAX_DEVICES) {
        const char *end = strchr(list, ';');
        size_t len = end ? (size_t) (end - list) : strlen(list);
        if (len > 0) {
            if (len >= MAX_NAME) {
                len = MAX_NAME - 1;
            }
            memcpy(names[count], list, len);
            names[count++][len] = '\0';
        }
        list += end ? (size_t) (end - list) + 1 : strlen(list);
    }
    return count;
}

static int deviceCount(void) {
    char names[MAX_DEVICES][MAX_NAME];
    return deviceNames(names);
}

static int inRange(int device) {
    return device >= 0 && device < deviceCount();
}

static Instance *find(JNIEnv *env, jobject obj) {
    int i;
    for (i = 0; i < MAX_OBJECTS; i++) {
        if (instances[i].obj != NULL && (*env)->IsSameObject(env, instances[i].obj, obj)) {
            return &instances[i];
        }
    }
    return NULL;
}

/* the device that this object has open, or NULL */
static Device *opened(JNIEnv *env, jobject obj) {
    Instance *inst = find(env, obj);
    return (inst != NULL && inst->device >= 0) ? &devices[inst->device] : NULL;
}

static int hasCrossbar(JNIEnv *env, jobject obj) {
    Instance *inst = find(env, obj);
    return inst != NULL && inst->device > 0;
}

jboolean FN(nInitialize)(JNIEnv *env, jobject obj) {
    const char *delay = getenv("JMDSHOW_INIT_DELAY_MS");
    int i;
    if (delay != NULL) {
        long ms = atol(delay);
        struct timespec ts = {ms / 1000, (ms % 1000) * 1000000L};
        nanosleep(&ts, NULL);
    }
    if (!devicesReady) {
        for (i = 0; i < MAX_DEVICES; i++) {
            devices[i].routes[0] = 0;
            devices[i].routes[1] = INPUT_COUNT - 1;
        }
        devicesReady = 1;
    }
    if (find(env, obj) != NULL) {
        return JNI_TRUE;
    }
    for (i = 0; i < MAX_OBJECTS; i++) {
        /* a slot is free, or its object was collected without a close */
        if (instances[i].obj != NULL && (*env)->IsSameObject(env, instances[i].obj, NULL)) {
            (*env)->DeleteWeakGlobalRef(env, instances[i].obj);
            instances[i].obj = NULL;
        }
        if (instances[i].obj == NULL) {
            instances[i].obj = (*env)->NewWeakGlobalRef(env, obj);
            instances[i].device = -1;
            instances[i].started = 0;
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

void FN(nUnInitialize)(JNIEnv *env, jobject obj) {
    Instance *inst = find(env, obj);
    if (inst != NULL) {
        (*env)->DeleteWeakGlobalRef(env, inst->obj);
        inst->obj = NULL;
    }
}

jint FN(nGetDeviceCount)(JNIEnv *env, jobject obj) {
    return deviceCount();
}

jstring FN(nGetDeviceName)(JNIEnv *env, jobject obj, jint device) {
    char names[MAX_DEVICES][MAX_NAME];
    int count = deviceNames(names);
    if (device < 0 || device >= count) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                         "No such device");
        return NULL;
    }
    return (*env)->NewStringUTF(env, names[device]);
}

jboolean FN(nIsDeviceAvailable)(JNIEnv *env, jobject obj, jint device) {
    return inRange(device) ? JNI_TRUE : JNI_FALSE;
}

jboolean FN(nOpen)(JNIEnv *env, jobject obj, jint device) {
    Instance *inst = find(env, obj);
    if (inst == NULL || !inRange(device)) {
        return JNI_FALSE;
    }
    inst->device = device;
    inst->started = 0;
    return JNI_TRUE;
}

void FN(nClose)(JNIEnv *env, jobject obj) {
    Instance *inst = find(env, obj);
    if (inst != NULL) {
        inst->device = -1;
        inst->started = 0;
    }
}

jboolean FN(nSetFormat)(JNIEnv *env, jobject obj, jint fourcc, jint bpp, jint width, jint height,
                        jfloat frameRate) {
    Device *dev = opened(env, obj);
    int i;
    for (i = 0; dev != NULL && i < FORMAT_COUNT; i++) {
        if (FORMATS[i][0] == fourcc && FORMATS[i][1] == width && FORMATS[i][2] == height
                && FORMATS[i][3] == bpp) {
            dev->format = i;
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

jint FN(nGetSupportedFormats)(JNIEnv *env, jobject obj, jint device, jintArray info) {
    int i;
    if (!inRange(device)) {
        return 0;
    }
    if (info != NULL) {
        jsize slots = (*env)->GetArrayLength(env, info) / 4;
        for (i = 0; i < FORMAT_COUNT && i < slots; i++) {
            (*env)->SetIntArrayRegion(env, info, i * 4, 4, (const jint *) FORMATS[i]);
        }
    }
    return FORMAT_COUNT;
}

jboolean FN(nStart)(JNIEnv *env, jobject obj) {
    Instance *inst = find(env, obj);
    if (inst == NULL || inst->device < 0) {
        return JNI_FALSE;
    }
    inst->started = 1;
    return JNI_TRUE;
}

jboolean FN(nStop)(JNIEnv *env, jobject obj) {
    Instance *inst = find(env, obj);
    if (inst == NULL || !inst->started) {
        return JNI_FALSE;
    }
    inst->started = 0;
    return JNI_TRUE;
}

jint FN(nReadNextFrame)(JNIEnv *env, jobject obj, jbyteArray buffer) {
    Instance *inst = find(env, obj);
    const int *format;
    jint size, i;
    jbyte *data;
    if (inst == NULL || !inst->started || buffer == NULL) {
        return -1;
    }
    format = FORMATS[devices[inst->device].format];
    size = format[1] * format[2] * format[3] / 8;
    if ((*env)->GetArrayLength(env, buffer) < size) {
        return -1;
    }
    data = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);
    if (data == NULL) {
        return -1;
    }
    for (i = 0; i < size; i++) {
        data[i] = (jbyte) (i + inst->frame);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, buffer, data, 0);
    inst->frame++;
    return size;
}

jint FN(nGetCrossbarPinCount)(JNIEnv *env, jobject obj) {
    return hasCrossbar(env, obj) ? (INPUT_COUNT | (OUTPUT_COUNT << 16)) : 0;
}

/* video inputs route only to output 0, the audio input only to output 1 */
static int routable(int input, int output) {
    if (input < 0 || input >= INPUT_COUNT || output < 0 || output >= OUTPUT_COUNT) {
        return 0;
    }
    return (INPUT_TYPES[input] >= AUDIO_TYPE) == (OUTPUT_TYPES[output] >= AUDIO_TYPE);
}

jboolean FN(nGetCrossbarPinInfo)(JNIEnv *env, jobject obj, jint pin, jboolean isInput,
                                 jintArray info) {
    Device *dev = opened(env, obj);
    jint values[3];
    int i;
    if (!hasCrossbar(env, obj) || pin < 0 || pin >= (isInput ? INPUT_COUNT : OUTPUT_COUNT)
            || info == NULL || (*env)->GetArrayLength(env, info) < 3) {
        return JNI_FALSE;
    }
    if (isInput) {
        values[0] = (pin == INPUT_COUNT - 1) ? 0 : INPUT_COUNT - 1;
        values[1] = INPUT_TYPES[pin];
        values[2] = -1;
        for (i = 0; i < OUTPUT_COUNT; i++) {
            if (dev->routes[i] == pin) {
                values[2] = i;
            }
        }
    } else {
        values[0] = OUTPUT_COUNT - 1 - pin;
        values[1] = OUTPUT_TYPES[pin];
        values[2] = dev->routes[pin];
    }
    (*env)->SetIntArrayRegion(env, info, 0, 3, values);
    return JNI_TRUE;
}

jboolean FN(nCanRouteTo)(JNIEnv *env, jobject obj, jint input, jint output) {
    return (hasCrossbar(env, obj) && routable(input, output)) ? JNI_TRUE : JNI_FALSE;
}

jboolean FN(nRoute)(JNIEnv *env, jobject obj, jint input, jint output) {
    if (!hasCrossbar(env, obj) || !routable(input, output)) {
        return JNI_FALSE;
    }
    opened(env, obj)->routes[output] = input;
    return JNI_TRUE;
}

jint FN(nGetTunerInputCount)(JNIEnv *env, jobject obj) {
    return hasCrossbar(env, obj) ? TUNER_INPUTS : 0;
}

jint FN(nGetTunerInputNo)(JNIEnv *env, jobject obj) {
    return hasCrossbar(env, obj) ? opened(env, obj)->tunerInput : -1;
}

jboolean FN(nSetTunerInputNo)(JNIEnv *env, jobject obj, jint input) {
    if (!hasCrossbar(env, obj) || input < 0 || input >= TUNER_INPUTS) {
        return JNI_FALSE;
    }
    opened(env, obj)->tunerInput = input;
    return JNI_TRUE;
}

jint FN(nGetTunerInputType)(JNIEnv *env, jobject obj, jint input) {
    if (!hasCrossbar(env, obj) || input < 0 || input >= TUNER_INPUTS) {
        return -1;
    }
    return opened(env, obj)->tunerTypes[input];
}

jboolean FN(nSetTunerInputType)(JNIEnv *env, jobject obj, jint input, jint type) {
    if (!hasCrossbar(env, obj) || input < 0 || input >= TUNER_INPUTS || type < 0 || type > 1) {
        return JNI_FALSE;
    }
    opened(env, obj)->tunerTypes[input] = type;
    return JNI_TRUE;
}
