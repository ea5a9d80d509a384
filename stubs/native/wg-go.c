/* Stand-in for libwg-go.so (wireguard-go behind com.wireguard.android.backend.GoBackend), which
 * cannot run here. No Noise handshake and no packet encryption: wgTurnOn takes the UAPI settings,
 * opens a UDP socket to their endpoint and, once a second, sends a datagram there; the first reply
 * counts as the handshake. wgGetConfig gives back the settings with last_handshake_time_sec and the
 * bytes really sent and received. Built by src/build/native.sh. */
#include <jni.h>
#include <arpa/inet.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

struct tunnel { int sock; volatile int on; long long rx, tx; time_t handshake; char *settings; pthread_t thread; };
static struct tunnel tunnels[8];

static void *exchange(void *arg) {
    struct tunnel *t = arg; char buf[1500];
    while (t->on) {
        ssize_t w = send(t->sock, "handshake_initiation", 20, 0);
        if (w > 0) t->tx += w;
        struct pollfd p = { .fd = t->sock, .events = POLLIN };
        if (poll(&p, 1, 1000) > 0 && (p.revents & POLLIN)) {
            ssize_t r = recv(t->sock, buf, sizeof buf, 0);
            if (r > 0) { t->rx += r; t->handshake = time(NULL); }
            sleep(1);
        }
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_wireguard_android_backend_GoBackend_wgTurnOn(JNIEnv *env, jclass c, jstring ifname, jint tunfd, jstring settings) {
    const char *s = (*env)->GetStringUTFChars(env, settings, 0);
    char ip[64] = ""; int port = 0; const char *e = strstr(s, "endpoint=");
    if (e) sscanf(e, "endpoint=%63[^:]:%d", ip, &port);
    struct sockaddr_in sa = { .sin_family = AF_INET, .sin_port = htons(port) };
    int h = -1;
    for (int i = 0; i < 8 && h < 0; i++) if (!tunnels[i].on) h = i;
    if (h >= 0 && port > 0 && inet_pton(AF_INET, ip, &sa.sin_addr) == 1) {
        struct tunnel *t = &tunnels[h];
        t->sock = socket(AF_INET, SOCK_DGRAM, 0);
        connect(t->sock, (struct sockaddr *) &sa, sizeof sa);
        t->rx = t->tx = 0; t->handshake = 0; t->on = 1; t->settings = strdup(s);
        pthread_create(&t->thread, NULL, exchange, t);
    } else h = -1;
    (*env)->ReleaseStringUTFChars(env, settings, s);
    return h;
}

JNIEXPORT void JNICALL Java_com_wireguard_android_backend_GoBackend_wgTurnOff(JNIEnv *env, jclass c, jint h) {
    if (h < 0 || h >= 8 || !tunnels[h].on) return;
    tunnels[h].on = 0; pthread_join(tunnels[h].thread, NULL);
    close(tunnels[h].sock); free(tunnels[h].settings);
}

JNIEXPORT jint JNICALL Java_com_wireguard_android_backend_GoBackend_wgGetSocketV4(JNIEnv *env, jclass c, jint h) {
    return h >= 0 && h < 8 && tunnels[h].on ? tunnels[h].sock : -1;
}

JNIEXPORT jint JNICALL Java_com_wireguard_android_backend_GoBackend_wgGetSocketV6(JNIEnv *env, jclass c, jint h) { return -1; }

JNIEXPORT jstring JNICALL Java_com_wireguard_android_backend_GoBackend_wgGetConfig(JNIEnv *env, jclass c, jint h) {
    if (h < 0 || h >= 8 || !tunnels[h].on) return NULL;
    struct tunnel *t = &tunnels[h];
    size_t n = strlen(t->settings) + 128; char *out = malloc(n);
    snprintf(out, n, "%slast_handshake_time_sec=%lld\nrx_bytes=%lld\ntx_bytes=%lld\n", t->settings, (long long) t->handshake, t->rx, t->tx);
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_wireguard_android_backend_GoBackend_wgVersion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "stand-in (stubs/native/wg-go.c)");
}
