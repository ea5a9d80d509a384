/* Stand-in for libtun2socks.so (the Android tun2socks library behind com.ZalvaRel.tun2socks.Tun2Socks),
 * which cannot run here. It does not rebuild a TCP/IP stack: start_tun2socks checks that the SOCKS5
 * server of --socks-server-addr answers a greeting, then reads the --tunfd descriptor (counting its
 * bytes as sent traffic) until stopTun2Socks. Built by src/build/native.sh. */
#include <jni.h>
#include <arpa/inet.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static volatile int stopping;
static volatile long long sent, received;
static int consumption_fd = -1;

static int socks_answers(const char *addr) {
    char host[64]; const char *colon = strrchr(addr, ':');
    if (!colon || colon - addr >= (long) sizeof host) return 0;
    memcpy(host, addr, colon - addr); host[colon - addr] = 0;
    struct sockaddr_in sa = { .sin_family = AF_INET, .sin_port = htons(atoi(colon + 1)) };
    if (inet_pton(AF_INET, host, &sa.sin_addr) != 1) return 0;
    int s = socket(AF_INET, SOCK_STREAM, 0);
    unsigned char reply[2] = { 0, 0xff };
    int ok = connect(s, (struct sockaddr *) &sa, sizeof sa) == 0 && write(s, "\5\1\0", 3) == 3
        && read(s, reply, 2) == 2 && reply[0] == 5 && reply[1] == 0;
    close(s);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_ZalvaRel_tun2socks_Tun2Socks_start_1tun2socks(JNIEnv *env, jclass c, jobjectArray args) {
    int tunfd = -1; char socks[96] = "";
    jsize n = (*env)->GetArrayLength(env, args);
    for (jsize i = 0; i + 1 < n; i++) {
        jstring k = (*env)->GetObjectArrayElement(env, args, i), v = (*env)->GetObjectArrayElement(env, args, i + 1);
        const char *ks = (*env)->GetStringUTFChars(env, k, 0), *vs = (*env)->GetStringUTFChars(env, v, 0);
        if (!strcmp(ks, "--tunfd")) tunfd = atoi(vs);
        if (!strcmp(ks, "--socks-server-addr")) strncpy(socks, vs, sizeof socks - 1);
        (*env)->ReleaseStringUTFChars(env, k, ks); (*env)->ReleaseStringUTFChars(env, v, vs);
    }
    if (tunfd < 0 || !socks_answers(socks)) return 1;
    stopping = 0; sent = received = 0;
    char buf[4096];
    while (!stopping) {
        struct pollfd p = { .fd = tunfd, .events = POLLIN };
        ssize_t r = poll(&p, 1, 200) > 0 && (p.revents & POLLIN) ? read(tunfd, buf, sizeof buf) : 0;
        if (r > 0) sent += r; else usleep(200000);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_ZalvaRel_tun2socks_Tun2Socks_stopTun2Socks(JNIEnv *env, jclass c) { stopping = 1; }

JNIEXPORT void JNICALL Java_com_ZalvaRel_tun2socks_Tun2Socks_setConsumptionFd(JNIEnv *env, jclass c, jint fd) { consumption_fd = fd; }

JNIEXPORT jlongArray JNICALL Java_com_ZalvaRel_tun2socks_Tun2Socks_consumptionBytes(JNIEnv *env, jclass c) {
    jlong v[2] = { sent, received };
    jlongArray a = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, a, 0, 2, v);
    return a;
}
