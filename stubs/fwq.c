/*
 * Stand-in for the native FWQ engine (libfwq), which can't be had here. It keeps what the app
 * hands it (personal profile, display name, socket protector, overlay packets) and serves the
 * local control port: SOCKS5 with the capability as password, CONNECT to fwq.control:1, then one
 * JSON line in and one out per request. It proxies no traffic, decodes no packets and draws
 * nothing.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define CONTROL_PORT 17897
#define CONTROL_USER "fwq-local-v1"
#define MAX_REQUEST (64 * 1024)

struct proxy {
    int listener;
    pthread_t thread;
    char capability[65];
    long sessions;
    long handshakes;
};

struct overlay {
    long packets;
    long bytes;
    jlong last_tick;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *profile;
static char *display_name;
static jobject protector;
static jlong protector_generation;
static int network_lost;
static char last_error[256];

static int read_full(int fd, void *buffer, size_t length) {
    for (size_t done = 0; done < length;) {
        ssize_t count = recv(fd, (char *) buffer + done, length - done, 0);
        if (count <= 0) return -1;
        done += (size_t) count;
    }
    return 0;
}

static int write_all(int fd, const void *buffer, size_t length) {
    for (size_t done = 0; done < length;) {
        ssize_t count = send(fd, (const char *) buffer + done, length - done, MSG_NOSIGNAL);
        if (count <= 0) return -1;
        done += (size_t) count;
    }
    return 0;
}

/* Copies the string value of "key" in a one-line JSON request into value, or returns -1. */
static int string_field(const char *json, const char *key, char *value, size_t size) {
    char quoted[64];
    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    const char *at = strstr(json, quoted);
    if (!at) return -1;
    at += strlen(quoted);
    while (*at == ' ') at++;
    if (*at++ != ':') return -1;
    while (*at == ' ') at++;
    if (*at++ != '"') return -1;
    const char *end = strchr(at, '"');
    if (!end || (size_t) (end - at) >= size) return -1;
    memcpy(value, at, (size_t) (end - at));
    value[end - at] = 0;
    return 0;
}

static int keep_alive(const char *json) {
    const char *at = strstr(json, "\"keepAlive\"");
    if (!at) return 1;
    at = strchr(at, ':');
    while (at && (*at == ':' || *at == ' ')) at++;
    return !(at && strncmp(at, "false", 5) == 0);
}

static void answer(struct proxy *proxy, const char *request, char *response, size_t size) {
    char op[64];
    if (string_field(request, "op", op, sizeof op) != 0) {
        snprintf(response, size, "{\"ok\":false,\"code\":\"invalid-request\"}\n");
    } else if (strcmp(op, "diagnostics") == 0) {
        pthread_mutex_lock(&lock);
        snprintf(response, size,
                 "{\"ok\":true,\"state\":\"%s\",\"sessionCount\":%ld,\"handshakes\":%ld,"
                 "\"controlReady\":true,\"desiredSaved\":%s}\n",
                 network_lost ? "disconnected" : "ready", proxy->sessions, proxy->handshakes,
                 profile ? "true" : "false");
        pthread_mutex_unlock(&lock);
    } else {
        snprintf(response, size, "{\"ok\":false,\"code\":\"unsupported\"}\n");
    }
}

static void serve_client(struct proxy *proxy, int fd) {
    unsigned char head[2], methods[255], length;
    char user[256], password[256], host[256], port[2];
    if (read_full(fd, head, 2) || head[0] != 5 || read_full(fd, methods, head[1])) return;
    if (!memchr(methods, 2, head[1])) {
        write_all(fd, "\5\377", 2);
        return;
    }
    if (write_all(fd, "\5\2", 2) || read_full(fd, head, 2) || head[0] != 1 || read_full(fd, user, head[1])
        || read_full(fd, &length, 1) || read_full(fd, password, length)) return;
    user[head[1]] = 0;
    password[length] = 0;
    int accepted = strcmp(user, CONTROL_USER) == 0 && strcmp(password, proxy->capability) == 0;
    if (write_all(fd, accepted ? "\1\0" : "\1\1", 2) || !accepted) return;
    pthread_mutex_lock(&lock);
    proxy->handshakes++;
    pthread_mutex_unlock(&lock);

    unsigned char request[5];
    if (read_full(fd, request, 5) || request[0] != 5 || request[1] != 1 || request[3] != 3
        || read_full(fd, host, request[4]) || read_full(fd, port, 2)) return;
    host[request[4]] = 0;
    int control = strcmp(host, "fwq.control") == 0 && port[0] == 0 && port[1] == 1;
    if (write_all(fd, control ? "\5\0\0\1\177\0\0\1\0\1" : "\5\2\0\1\0\0\0\0\0\0", 10) || !control) return;

    char *line = malloc(MAX_REQUEST + 1), response[512];
    for (size_t used = 0;;) {
        if (used == MAX_REQUEST || read_full(fd, line + used, 1)) break;
        if (line[used] != '\n') {
            used++;
            continue;
        }
        line[used] = 0;
        answer(proxy, line, response, sizeof response);
        if (write_all(fd, response, strlen(response)) || !keep_alive(line)) break;
        used = 0;
    }
    free(line);
}

static void *serve(void *argument) {
    struct proxy *proxy = argument;
    for (;;) {
        int client = accept(proxy->listener, NULL, NULL);
        if (client < 0) {
            if (errno == EINTR) continue;
            return NULL;
        }
        struct timeval timeout = {5, 0};
        setsockopt(client, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
        pthread_mutex_lock(&lock);
        proxy->sessions++;
        pthread_mutex_unlock(&lock);
        serve_client(proxy, client);
        close(client);
    }
}

static jlong fail(struct proxy *proxy, const char *what) {
    snprintf(last_error, sizeof last_error, "%s: %s", what, strerror(errno));
    if (proxy->listener >= 0) close(proxy->listener);
    free(proxy);
    return 0;
}

/* Serves the control port and writes its password to dataDir/fwq/capability (64 random hex digits). */
JNIEXPORT jlong JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_start(
        JNIEnv *env, jobject self, jstring dataDir, jstring configPath, jint sdkVersion, jstring nativeDir,
        jboolean configuredTlsEnabled, jboolean followPermissionChanges) {
    struct proxy *proxy = calloc(1, sizeof *proxy);
    proxy->listener = -1;
    unsigned char random[32];
    int source = open("/dev/urandom", O_RDONLY);
    if (source < 0 || read(source, random, sizeof random) != sizeof random) return fail(proxy, "random");
    close(source);
    for (int i = 0; i < 32; i++) sprintf(proxy->capability + 2 * i, "%02x", random[i]);

    struct sockaddr_in address = {.sin_family = AF_INET, .sin_port = htons(CONTROL_PORT),
                                  .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    int reuse = 1;
    proxy->listener = socket(AF_INET, SOCK_STREAM, 0);
    if (proxy->listener < 0) return fail(proxy, "socket");
    setsockopt(proxy->listener, SOL_SOCKET, SO_REUSEADDR, &reuse, sizeof reuse);
    if (bind(proxy->listener, (struct sockaddr *) &address, sizeof address) || listen(proxy->listener, 8))
        return fail(proxy, "control port");

    const char *data = (*env)->GetStringUTFChars(env, dataDir, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/fwq", data);
    mkdir(path, 0700);
    snprintf(path, sizeof path, "%s/fwq/capability", data);
    (*env)->ReleaseStringUTFChars(env, dataDir, data);
    FILE *file = fopen(path, "w");
    if (!file) return fail(proxy, "capability");
    fputs(proxy->capability, file);
    fclose(file);

    if ((errno = pthread_create(&proxy->thread, NULL, serve, proxy))) return fail(proxy, "thread");
    last_error[0] = 0;
    return (jlong) (intptr_t) proxy;
}

JNIEXPORT void JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_stop(JNIEnv *env, jobject self, jlong handle) {
    struct proxy *proxy = (struct proxy *) (intptr_t) handle;
    if (!proxy) return;
    shutdown(proxy->listener, SHUT_RDWR);
    pthread_join(proxy->thread, NULL);
    close(proxy->listener);
    free(proxy);
}

JNIEXPORT jstring JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_error(JNIEnv *env, jobject self, jlong handle) {
    return last_error[0] ? (*env)->NewStringUTF(env, last_error) : NULL;
}

JNIEXPORT jlong JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_installSocketProtector(
        JNIEnv *env, jobject self, jobject value) {
    pthread_mutex_lock(&lock);
    if (protector) (*env)->DeleteGlobalRef(env, protector);
    protector = (*env)->NewGlobalRef(env, value);
    network_lost = 0;
    jlong generation = ++protector_generation;
    pthread_mutex_unlock(&lock);
    return generation;
}

JNIEXPORT void JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_clearSocketProtector(
        JNIEnv *env, jobject self, jlong generation) {
    pthread_mutex_lock(&lock);
    if (generation == protector_generation && protector) {
        (*env)->DeleteGlobalRef(env, protector);
        protector = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_notifyPhysicalNetworkLost(
        JNIEnv *env, jobject self, jlong sourceGeneration) {
    pthread_mutex_lock(&lock);
    if (sourceGeneration == protector_generation) network_lost = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_setDisplayName(JNIEnv *env, jobject self, jstring name) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    free(display_name);
    display_name = strdup(chars);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

/* Parses the UTF-8 bytes with org.json; returns a copy of them when they hold a JSON object. */
static char *json_object(JNIEnv *env, jbyteArray json) {
    jclass string_type = (*env)->FindClass(env, "java/lang/String");
    jclass object_type = (*env)->FindClass(env, "org/json/JSONObject");
    jobject text = (*env)->NewObject(env, string_type,
                                     (*env)->GetMethodID(env, string_type, "<init>", "([BLjava/lang/String;)V"),
                                     json, (*env)->NewStringUTF(env, "UTF-8"));
    (*env)->NewObject(env, object_type, (*env)->GetMethodID(env, object_type, "<init>", "(Ljava/lang/String;)V"), text);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, json);
    char *copy = malloc((size_t) length + 1);
    (*env)->GetByteArrayRegion(env, json, 0, length, (jbyte *) copy);
    copy[length] = 0;
    return copy;
}

JNIEXPORT jboolean JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_validatePersonalProfile(
        JNIEnv *env, jobject self, jbyteArray json) {
    char *copy = json_object(env, json);
    free(copy);
    return copy ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_setPersonalProfile(
        JNIEnv *env, jobject self, jbyteArray json) {
    char *copy = json_object(env, json);
    if (!copy) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                         "personal profile is not a JSON object");
        return;
    }
    pthread_mutex_lock(&lock);
    free(profile);
    profile = copy;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_overlayCreate(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(struct overlay));
}

JNIEXPORT void JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_overlayDestroy(JNIEnv *env, jobject self, jlong overlay) {
    free((struct overlay *) (intptr_t) overlay);
}

JNIEXPORT void JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_overlayClear(JNIEnv *env, jobject self, jlong overlay) {
    if (overlay) memset((struct overlay *) (intptr_t) overlay, 0, sizeof(struct overlay));
}

/* A renderer is not rebuilt: nothing is drawn. */
JNIEXPORT jboolean JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_overlayDraw(
        JNIEnv *env, jobject self, jlong overlay, jobject canvas, jint bounds0, jint bounds1, jint bounds2,
        jint bounds3, jint width, jint height, jfloat density, jint scale, jint flags, jfloatArray rectangle) {
    return JNI_FALSE;
}

/* Counts the packet; no event is decoded from it, so none is returned. */
JNIEXPORT jstring JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_overlaySubmit(
        JNIEnv *env, jobject self, jlong handle, jbyteArray packet, jlong tick, jlong capturedAt,
        jstring blueName, jstring redName, jstring matchName, jstring recordId) {
    struct overlay *overlay = (struct overlay *) (intptr_t) handle;
    if (overlay && packet) {
        overlay->packets++;
        overlay->bytes += (*env)->GetArrayLength(env, packet);
        overlay->last_tick = tick;
    }
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_overlayDiagnostics(
        JNIEnv *env, jobject self, jlong handle) {
    struct overlay *overlay = (struct overlay *) (intptr_t) handle;
    if (!overlay) return NULL;
    char text[128];
    snprintf(text, sizeof text, "{\"packets\":%ld,\"bytes\":%ld,\"lastTick\":%lld}",
             overlay->packets, overlay->bytes, (long long) overlay->last_tick);
    return (*env)->NewStringUTF(env, text);
}
