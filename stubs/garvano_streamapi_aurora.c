/*
 * Stand-in for the camera's native library (libgarvano_streamapi_aurora.jni.so) and for the camera
 * itself, neither of which is in this project. It is not the real library: it keeps the registered
 * USB cameras, the opened sizes and the control values in memory, and makes the frames of a simple
 * synthetic scene (a near disc that moves with the frame number, in front of a sloping wall), so
 * that the Java code can run whole on a host without the hardware. The pom builds it with gcc.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) JNICALL Java_com_garvano_api_streamapi_aurora_##cls##_##name
#define PTR(type, handle) ((type *) (intptr_t) (handle))
#define HANDLE(ptr) ((jlong) (intptr_t) (ptr))

/* Status codes; nativeGetErrorInfo gives their text. */
#define STATUS_OK 0
#define STATUS_INVALID_PARAMETER -1
#define STATUS_NOT_OPENED -2
#define STATUS_NOT_STARTED -3

/* StreamType ordinals, UsbType ordinals and the cameras whose sizes open sets. */
enum { STREAM_UNKNOWN, STREAM_RGB, STREAM_IR, STREAM_DEPTH, STREAM_RGBD, STREAM_RGBD_IR };
enum { USB_IR, USB_RGB };
enum { CAM_IR, CAM_RGB, CAM_DEPTH, CAM_COUNT };

#define MAX_CAMERAS 16
#define COMPONENTS 4 /* CameraComponent: IRCAMERA, RGBCAMERA, LASER, LED */
#define NO_DEPTH_BAND 0.05f

typedef struct {
    int vid, pid, fd, bus, dev, type;
    char name[256];
} Camera;

typedef struct {
    int count;
    Camera cameras[MAX_CAMERAS];
} CameraList;

typedef struct {
    Camera ir, rgb;
    int opened;
    int rows[CAM_COUNT], cols[CAM_COUNT];
    int gain[COMPONENTS], exposure[COMPONENTS];
    int proximity;
} Device;

typedef struct {
    Device *device;
    int type, started, number;
} Stream;

typedef struct {
    int type, rows, cols;
    int *data; /* depth in mm, IR intensity 0-255, or RGB as 0xRRGGBB */
} Frame;

typedef struct {
    Frame frames[3]; /* 0 RGB, 1 depth, 2 IR */
} FrameSet;

typedef struct {
    int rows, cols;
    float principal[2], focal[2], distortion[5];
} Intrinsic;

typedef struct {
    float rotation[9], translation[3];
} Extrinsic;

typedef struct {
    Intrinsic ir, rgb;
    Extrinsic ext;
} Calibration;

typedef struct {
    char camera[64], ir[64], rgb[64], kernel[64], calib[64], depth[64];
} Version;

static CameraList registry;

/* ---- Device: registry and creation ---- */

JNIEXPORT void FN(Device, nativeRegisterDevice)(JNIEnv *env, jclass cls, jint vid, jint pid, jint fd,
        jint busnum, jint devaddr, jstring devName, jint type) {
    const char *name = devName ? (*env)->GetStringUTFChars(env, devName, NULL) : "";
    int i = 0;
    while (i < registry.count && strcmp(registry.cameras[i].name, name) != 0)
        i++;
    if (i < MAX_CAMERAS) {
        Camera *camera = &registry.cameras[i];
        camera->vid = vid, camera->pid = pid, camera->fd = fd;
        camera->bus = busnum, camera->dev = devaddr, camera->type = type;
        snprintf(camera->name, sizeof camera->name, "%s", name);
        if (i == registry.count)
            registry.count++;
    }
    if (devName)
        (*env)->ReleaseStringUTFChars(env, devName, name);
}

JNIEXPORT jlong FN(DeviceInfo, nativeCreate)(JNIEnv *env, jobject obj) {
    return HANDLE(calloc(1, sizeof(CameraList)));
}

JNIEXPORT jint FN(Device, nativeGetDeviceList)(JNIEnv *env, jclass cls, jlong handle) {
    *PTR(CameraList, handle) = registry;
    return registry.count;
}

JNIEXPORT jlong FN(Device, nativeCreate)(JNIEnv *env, jclass cls, jlong handle) {
    CameraList *list = PTR(CameraList, handle);
    const Camera *ir = NULL, *rgb = NULL;
    for (int i = 0; i < list->count; i++) {
        if (list->cameras[i].type == USB_IR)
            ir = &list->cameras[i];
        else if (list->cameras[i].type == USB_RGB)
            rgb = &list->cameras[i];
    }
    if (!ir || !rgb)
        return 0;
    Device *device = calloc(1, sizeof(Device));
    device->ir = *ir;
    device->rgb = *rgb;
    return HANDLE(device);
}

JNIEXPORT void FN(Device, nativeDestory)(JNIEnv *env, jclass cls, jlong handle) {
    free(PTR(Device, handle));
}

/* ---- DeviceImpl: open, controls, identity, calibration, streams ---- */

/* The name's first number is rows, the second columns. */
static const int FORMATS[][3] = {
    {400, 400, 640}, {401, 400, 640}, {402, 480, 640}, {410, 480, 640}, {800, 800, 1280},
    {801, 800, 1280}, {910, 960, 1280}, {0x500, 400, 640}, {0x501, 480, 640}, {0x502, 800, 1280},
};

static int format_size(int code, int *rows, int *cols) {
    *rows = *cols = 0;
    if (code == 0)
        return 1;
    for (size_t i = 0; i < sizeof FORMATS / sizeof FORMATS[0]; i++) {
        if (FORMATS[i][0] == code) {
            *rows = FORMATS[i][1];
            *cols = FORMATS[i][2];
            return 1;
        }
    }
    return 0;
}

static void call_listener(JNIEnv *env, jobject listener, const char *name, const char *sig, int arg) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), name, sig);
    (*env)->CallVoidMethod(env, listener, method, arg);
}

JNIEXPORT jint FN(DeviceImpl, nativeOpen)(JNIEnv *env, jobject obj, jint irMode, jint rgbMode,
        jint depthMode, jobject listener, jlong handle) {
    Device *device = PTR(Device, handle);
    const int modes[CAM_COUNT] = {irMode, rgbMode, depthMode};
    int rows[CAM_COUNT], cols[CAM_COUNT];
    if (!device)
        return STATUS_INVALID_PARAMETER;
    for (int i = 0; i < CAM_COUNT; i++) {
        if (!format_size(modes[i], &rows[i], &cols[i]))
            return STATUS_INVALID_PARAMETER;
    }
    if (listener) {
        call_listener(env, listener, "onDownloadPrepare", "()V", 0);
        for (int progress = 25; progress <= 100; progress += 25)
            call_listener(env, listener, "onDownloaProgress", "(I)V", progress);
        call_listener(env, listener, "onDownloadSuccess", "()V", 0);
    }
    memcpy(device->rows, rows, sizeof rows);
    memcpy(device->cols, cols, sizeof cols);
    device->opened = 1;
    return STATUS_OK;
}

/* The kept value of a gain or exposure control, or NULL; status is what the call returns. */
static int *control(jlong handle, int component, int exposure, int *status) {
    Device *device = PTR(Device, handle);
    if (!device || component < 0 || component >= COMPONENTS)
        *status = STATUS_INVALID_PARAMETER;
    else
        *status = device->opened ? STATUS_OK : STATUS_NOT_OPENED;
    if (*status != STATUS_OK)
        return NULL;
    return exposure ? &device->exposure[component] : &device->gain[component];
}

static jint set_control(jlong handle, int component, int exposure, int value) {
    int status, *kept = control(handle, component, exposure, &status);
    if (kept)
        *kept = value;
    return status;
}

static jint get_control(jlong handle, int component, int exposure) {
    int status, *kept = control(handle, component, exposure, &status);
    return kept ? *kept : status;
}

JNIEXPORT jint FN(DeviceImpl, nativeSetGain)(JNIEnv *env, jobject obj, jint component, jint gain, jlong handle) {
    return set_control(handle, component, 0, gain);
}

JNIEXPORT jint FN(DeviceImpl, nativeGetGain)(JNIEnv *env, jobject obj, jint component, jlong handle) {
    return get_control(handle, component, 0);
}

JNIEXPORT jint FN(DeviceImpl, nativeSetExposure)(JNIEnv *env, jobject obj, jint component, jint exposure,
        jlong handle) {
    return set_control(handle, component, 1, exposure);
}

JNIEXPORT jint FN(DeviceImpl, nativeGetExposure)(JNIEnv *env, jobject obj, jint component, jlong handle) {
    return get_control(handle, component, 1);
}

JNIEXPORT jint FN(DeviceImpl, nativeSelfCalibrationTrigger)(JNIEnv *env, jobject obj, jlong handle) {
    int status;
    control(handle, 0, 0, &status);
    return status;
}

static jint set_proximity(Device *device, int enabled) {
    if (!device)
        return STATUS_INVALID_PARAMETER;
    device->proximity = enabled;
    return STATUS_OK;
}

JNIEXPORT jint FN(DeviceImpl, nativeSetProximitySwitchEnable)(JNIEnv *env, jobject obj, jlong handle) {
    return set_proximity(PTR(Device, handle), 1);
}

JNIEXPORT jint FN(DeviceImpl, nativeSetProximitySwitchDisable)(JNIEnv *env, jobject obj, jlong handle) {
    return set_proximity(PTR(Device, handle), 0);
}

static void serial_number(const Device *device, char *out, size_t size) {
    snprintf(out, size, "%04X%04X-%03d%03d", device->ir.vid, device->ir.pid, device->ir.bus, device->ir.dev);
}

JNIEXPORT jstring FN(DeviceImpl, nativeGetSerialNumber)(JNIEnv *env, jobject obj, jlong handle) {
    char serial[32];
    if (!PTR(Device, handle))
        return NULL;
    serial_number(PTR(Device, handle), serial, sizeof serial);
    return (*env)->NewStringUTF(env, serial);
}

JNIEXPORT jlong FN(DeviceImpl, nativeGetDeviceVersion)(JNIEnv *env, jobject obj, jlong handle) {
    Device *device = PTR(Device, handle);
    if (!device)
        return 0;
    Version *version = calloc(1, sizeof(Version));
    char serial[32];
    serial_number(device, serial, sizeof serial);
    snprintf(version->camera, sizeof version->camera, "stand-in camera %04x:%04x", device->ir.vid, device->ir.pid);
    snprintf(version->ir, sizeof version->ir, "ir-firmware %04x.%04x", device->ir.vid, device->ir.pid);
    snprintf(version->rgb, sizeof version->rgb, "rgb-firmware %04x.%04x", device->rgb.vid, device->rgb.pid);
    snprintf(version->kernel, sizeof version->kernel, "stand-in kernel 1.0");
    snprintf(version->calib, sizeof version->calib, "calibration %s", serial);
    snprintf(version->depth, sizeof version->depth, "stand-in depth 1.0");
    return HANDLE(version);
}

/* A horizontal field of view of 60 degrees gives the focal length in pixels. */
static void fill_intrinsic(Intrinsic *intrinsic, int rows, int cols) {
    memset(intrinsic, 0, sizeof *intrinsic);
    intrinsic->rows = rows;
    intrinsic->cols = cols;
    intrinsic->principal[0] = cols / 2.0f;
    intrinsic->principal[1] = rows / 2.0f;
    intrinsic->focal[0] = intrinsic->focal[1] = (cols / 2.0f) / tanf((float) M_PI / 6);
}

JNIEXPORT jint FN(DeviceImpl, nativeGetCameraParameters)(JNIEnv *env, jobject obj, jlong calibHandle,
        jlong handle) {
    Calibration *calibration = PTR(Calibration, calibHandle);
    Device *device = PTR(Device, handle);
    static const Extrinsic ext = {{1, 0, 0, 0, 1, 0, 0, 0, 1}, {-25.0f, 0, 0}}; /* 25 mm baseline */
    if (!device || !calibration)
        return STATUS_INVALID_PARAMETER;
    if (!device->opened)
        return STATUS_NOT_OPENED;
    fill_intrinsic(&calibration->ir, device->rows[CAM_IR], device->cols[CAM_IR]);
    fill_intrinsic(&calibration->rgb, device->rows[CAM_RGB], device->cols[CAM_RGB]);
    calibration->ext = ext;
    return STATUS_OK;
}

/* ---- Calibration: one set of two intrinsics and an extrinsic ---- */

JNIEXPORT jlong FN(CameraCalibParameters, natiiveCreate)(JNIEnv *env, jobject obj) {
    return HANDLE(calloc(1, sizeof(Calibration)));
}

JNIEXPORT jlong FN(CameraCalibParameters, nativeGetIrIntriHandle)(JNIEnv *env, jobject obj, jlong handle) {
    return HANDLE(&PTR(Calibration, handle)->ir);
}

JNIEXPORT jlong FN(CameraCalibParameters, nativeGetRgbIntriHandle)(JNIEnv *env, jobject obj, jlong handle) {
    return HANDLE(&PTR(Calibration, handle)->rgb);
}

JNIEXPORT jlong FN(CameraCalibParameters, nativeGetExtHandle)(JNIEnv *env, jobject obj, jlong handle) {
    return HANDLE(&PTR(Calibration, handle)->ext);
}

static jfloatArray floats(JNIEnv *env, const float *values, int count) {
    jfloatArray array = (*env)->NewFloatArray(env, count);
    (*env)->SetFloatArrayRegion(env, array, 0, count, values);
    return array;
}

JNIEXPORT jint FN(Intrinsic, nativeGetRows)(JNIEnv *env, jobject obj, jlong handle) {
    return PTR(Intrinsic, handle)->rows;
}

JNIEXPORT jint FN(Intrinsic, nativeGetCols)(JNIEnv *env, jobject obj, jlong handle) {
    return PTR(Intrinsic, handle)->cols;
}

JNIEXPORT jfloatArray FN(Intrinsic, nativeGetPrincipalPoint)(JNIEnv *env, jobject obj, jlong handle) {
    return floats(env, PTR(Intrinsic, handle)->principal, 2);
}

JNIEXPORT jfloatArray FN(Intrinsic, nativeGetFocalLength)(JNIEnv *env, jobject obj, jlong handle) {
    return floats(env, PTR(Intrinsic, handle)->focal, 2);
}

JNIEXPORT jfloatArray FN(Intrinsic, nativeGetDistortionCoeffs)(JNIEnv *env, jobject obj, jlong handle) {
    return floats(env, PTR(Intrinsic, handle)->distortion, 5);
}

/* An intrinsic lies inside its calibration set, which it does not own: nothing is freed here. */
JNIEXPORT void FN(Intrinsic, nativeDestory)(JNIEnv *env, jobject obj, jlong handle) {
}

JNIEXPORT jfloatArray FN(Extrinsic, nativeGetRotationMatrix)(JNIEnv *env, jobject obj, jlong handle) {
    return floats(env, PTR(Extrinsic, handle)->rotation, 9);
}

JNIEXPORT jfloatArray FN(Extrinsic, nativeGetTranslationVector)(JNIEnv *env, jobject obj, jlong handle) {
    return floats(env, PTR(Extrinsic, handle)->translation, 3);
}

/* ---- DeviceVersionInfo ---- */

JNIEXPORT void FN(DeviceVersionInfo, nativeDestory)(JNIEnv *env, jobject obj, jlong handle) {
    free(PTR(Version, handle));
}

#define VERSION_GETTER(name, field) \
    JNIEXPORT jstring FN(DeviceVersionInfo, name)(JNIEnv *env, jobject obj, jlong handle) { \
        return (*env)->NewStringUTF(env, PTR(Version, handle)->field); \
    }
VERSION_GETTER(nativeGetCameraVersion, camera)
VERSION_GETTER(nativeGetIrFirmwareVersion, ir)
VERSION_GETTER(nativeGetRgbFirmwareVersion, rgb)
VERSION_GETTER(nativeGetKernelVersion, kernel)
VERSION_GETTER(nativeGetCalibVersion, calib)
VERSION_GETTER(nativeGetDepthVersion, depth)

/* The camera a stream or frame type takes its size from; both combined types are depth-sized. */
static int camera_of(int type) {
    return type == STREAM_RGB ? CAM_RGB : type == STREAM_IR ? CAM_IR : CAM_DEPTH;
}

JNIEXPORT jlong FN(DeviceImpl, nativeCreateStream)(JNIEnv *env, jobject obj, jint type, jlong handle) {
    Device *device = PTR(Device, handle);
    int needs[CAM_COUNT] = {0};
    if (!device || type <= STREAM_UNKNOWN || type > STREAM_RGBD_IR)
        return 0;
    needs[camera_of(type)] = 1;
    if (type == STREAM_RGBD || type == STREAM_RGBD_IR)
        needs[CAM_RGB] = 1;
    if (type == STREAM_RGBD_IR)
        needs[CAM_IR] = 1;
    for (int i = 0; i < CAM_COUNT; i++) {
        if (needs[i] && device->rows[i] == 0)
            return 0;
    }
    Stream *stream = calloc(1, sizeof(Stream));
    stream->device = device;
    stream->type = type;
    return HANDLE(stream);
}

JNIEXPORT void FN(DeviceImpl, nativeDestroyStream)(JNIEnv *env, jobject obj, jlong streamHandle, jlong handle) {
    free(PTR(Stream, streamHandle));
}

/* ---- StreamImpl: frames of the synthetic scene ---- */

static void init_frame(Frame *frame, const Device *device, int type) {
    frame->type = type;
    frame->rows = device->rows[camera_of(type)];
    frame->cols = device->cols[camera_of(type)];
    frame->data = calloc((size_t) frame->rows * frame->cols + 1, sizeof(int));
}

JNIEXPORT jlong FN(StreamImpl, nativeAllocateFrame)(JNIEnv *env, jobject obj, jlong streamHandle) {
    Stream *stream = PTR(Stream, streamHandle);
    Frame *frame = calloc(1, sizeof(Frame));
    init_frame(frame, stream->device, stream->type);
    return HANDLE(frame);
}

JNIEXPORT jlong FN(StreamImpl, nativeAllocateFrames)(JNIEnv *env, jobject obj, jlong streamHandle) {
    Stream *stream = PTR(Stream, streamHandle);
    FrameSet *set = calloc(1, sizeof(FrameSet));
    init_frame(&set->frames[0], stream->device, STREAM_RGB);
    init_frame(&set->frames[1], stream->device, STREAM_DEPTH);
    init_frame(&set->frames[2], stream->device, STREAM_IR);
    return HANDLE(set);
}

JNIEXPORT void FN(StreamImpl, nativeReleaseFrame)(JNIEnv *env, jobject obj, jlong frameHandle, jlong streamHandle) {
    Frame *frame = PTR(Frame, frameHandle);
    if (frame)
        free(frame->data);
    free(frame);
}

JNIEXPORT void FN(StreamImpl, nativeReleaseFrames)(JNIEnv *env, jobject obj, jlong setHandle, jlong streamHandle) {
    FrameSet *set = PTR(FrameSet, setHandle);
    for (int i = 0; set && i < 3; i++)
        free(set->frames[i].data);
    free(set);
}

JNIEXPORT jint FN(StreamImpl, nativeStart)(JNIEnv *env, jobject obj, jlong streamHandle) {
    PTR(Stream, streamHandle)->started = 1;
    return STATUS_OK;
}

JNIEXPORT void FN(StreamImpl, nativeStop)(JNIEnv *env, jobject obj, jlong streamHandle) {
    PTR(Stream, streamHandle)->started = 0;
}

/*
 * The scene at frame number n, in coordinates u (left to right) and v (top to bottom) from 0 to 1:
 * a band at the left edge without depth, a disc at 800 mm moving right with n, and a wall that
 * slopes from 3000 mm at the top to 1500 mm at the bottom.
 */
static int scene_depth(int n, float u, float v, float aspect) {
    float du = (u - (0.3f + 0.04f * (n % 10))) * aspect, dv = v - 0.5f;
    if (u < NO_DEPTH_BAND)
        return 0;
    if (du * du + dv * dv < 0.04f)
        return 800;
    return (int) (3000 - 1500 * v);
}

static int pixel(int kind, int depth, float v) {
    if (kind == CAM_RGB) /* a red disc before a grey-blue wall */
        return depth == 800 ? 0xD02020 : ((int) (80 + 100 * v) << 16) | ((int) (90 + 100 * v) << 8) | 200;
    if (kind == CAM_IR) /* the pattern's return falls off with distance */
        return depth ? 255 * 800 / depth : 40;
    return depth;
}

static void fill_frame(Frame *frame, int n) {
    int kind = camera_of(frame->type);
    for (int y = 0; y < frame->rows; y++) {
        for (int x = 0; x < frame->cols; x++) {
            float u = (x + 0.5f) / frame->cols, v = (y + 0.5f) / frame->rows;
            int depth = scene_depth(n, u, v, (float) frame->cols / frame->rows);
            frame->data[y * frame->cols + x] = pixel(kind, depth, v);
        }
    }
}

JNIEXPORT jint FN(StreamImpl, nativeGetFrame)(JNIEnv *env, jobject obj, jlong frameHandle, jint timeout,
        jlong streamHandle) {
    Stream *stream = PTR(Stream, streamHandle);
    if (!stream->started)
        return STATUS_NOT_STARTED;
    fill_frame(PTR(Frame, frameHandle), stream->number++);
    return STATUS_OK;
}

JNIEXPORT jint FN(StreamImpl, nativeGetFrames)(JNIEnv *env, jobject obj, jlong setHandle, jint timeout,
        jlong streamHandle) {
    Stream *stream = PTR(Stream, streamHandle);
    FrameSet *set = PTR(FrameSet, setHandle);
    if (!stream->started)
        return STATUS_NOT_STARTED;
    for (int i = 0; i < 3; i++)
        fill_frame(&set->frames[i], stream->number);
    stream->number++;
    return STATUS_OK;
}

JNIEXPORT jlong FN(Frames, nativeGetFrame)(JNIEnv *env, jobject obj, jint index, jlong setHandle) {
    FrameSet *set = PTR(FrameSet, setHandle);
    return set && index >= 0 && index < 3 ? HANDLE(&set->frames[index]) : 0;
}

JNIEXPORT jint FN(Frame, nativeGetWidth)(JNIEnv *env, jobject obj, jlong frameHandle) {
    return PTR(Frame, frameHandle)->cols;
}

JNIEXPORT jint FN(Frame, nativeGetHeight)(JNIEnv *env, jobject obj, jlong frameHandle) {
    return PTR(Frame, frameHandle)->rows;
}

/* ---- Images: ARGB pixels through Bitmap.setPixels ---- */

typedef int (*Colour)(int value, int nearest, int farthest);

static int grey(int level) {
    return (int) (0xFF000000u | (unsigned) (level * 0x010101));
}

/* Near bright, far dark, no depth black. */
static int depth_grey(int depth, int nearest, int farthest) {
    if (depth == 0)
        return grey(0);
    return grey(farthest == nearest ? 255 : 255 - 215 * (depth - nearest) / (farthest - nearest));
}

/* A hue ramp from red (near) through yellow, green and cyan to blue (far), no depth black. */
static int depth_colour(int depth, int nearest, int farthest) {
    if (depth == 0)
        return grey(0);
    float hue = farthest == nearest ? 0 : 4.0f * (depth - nearest) / (farthest - nearest);
    int sector = hue >= 4 ? 3 : (int) hue, rising = (int) (255 * (hue - sector)), falling = 255 - rising;
    int r = 0, g = 0, b = 0;
    switch (sector) {
    case 0: r = 255, g = rising; break;
    case 1: r = falling, g = 255; break;
    case 2: g = 255, b = rising; break;
    default: g = falling, b = 255; break;
    }
    return (int) (0xFF000000u | (unsigned) (r << 16 | g << 8 | b));
}

static int plain_colour(int value, int nearest, int farthest) {
    return (int) (0xFF000000u | (unsigned) value);
}

static int ir_grey(int value, int nearest, int farthest) {
    return grey(value > 255 ? 255 : value);
}

/* Only the depth colours use the range of the frame's depth, so only they scan it. */
static void draw(JNIEnv *env, jobject bitmap, const Frame *frame, Colour colour) {
    int count = frame->rows * frame->cols, nearest = 0, farthest = 0;
    if (count == 0)
        return;
    for (int i = 0; (colour == depth_grey || colour == depth_colour) && i < count; i++) {
        int depth = frame->data[i];
        if (depth && (nearest == 0 || depth < nearest))
            nearest = depth;
        if (depth > farthest)
            farthest = depth;
    }
    jint *pixels = malloc(count * sizeof(jint));
    for (int i = 0; i < count; i++)
        pixels[i] = colour(frame->data[i], nearest, farthest);
    jintArray array = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, array, 0, count, pixels);
    free(pixels);
    jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, frame->cols, 0, 0, frame->cols, frame->rows);
    (*env)->DeleteLocalRef(env, array);
}

JNIEXPORT void FN(Frame, nativeGenerateBitmap)(JNIEnv *env, jobject obj, jobject bitmap, jint type, jlong frameHandle) {
    int kind = camera_of(type);
    draw(env, bitmap, PTR(Frame, frameHandle), kind == CAM_RGB ? plain_colour : kind == CAM_IR ? ir_grey : depth_grey);
}

JNIEXPORT void FN(Visualizer, nativeDrawDepthMapInGrayscale)(JNIEnv *env, jclass cls, jobject bitmap, jlong handle) {
    draw(env, bitmap, PTR(Frame, handle), depth_grey);
}

JNIEXPORT void FN(Visualizer, nativeDrawDepthMapInColor)(JNIEnv *env, jclass cls, jobject bitmap, jlong handle) {
    draw(env, bitmap, PTR(Frame, handle), depth_colour);
}

/* ---- Utility ---- */

JNIEXPORT jstring FN(Utility, nativeGetVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in native library 1.0.0");
}

JNIEXPORT jstring FN(Utility, nativeGetErrorInfo)(JNIEnv *env, jclass cls, jint status) {
    switch (status) {
    case STATUS_OK: return (*env)->NewStringUTF(env, "success");
    case STATUS_INVALID_PARAMETER: return (*env)->NewStringUTF(env, "invalid parameter");
    case STATUS_NOT_OPENED: return (*env)->NewStringUTF(env, "device not opened");
    case STATUS_NOT_STARTED: return (*env)->NewStringUTF(env, "stream not started");
    default: return (*env)->NewStringUTF(env, "unknown error");
    }
}
