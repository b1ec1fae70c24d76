/* Stand-in for the native library hev-socks5-tunnel (a SOCKS5 tunnel over the VPN's tun fd).
 * Start reads the YAML config that TProxyService writes and, when it names a socks5 port and
 * address, keeps them and the fd and marks the tunnel running. It moves no packets, so the
 * stats are the counters it kept: zeros. Stop does not close the fd (Java closes it). */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running, tun_fd = -1, socks_port;
static char socks_addr[256];
static jlong stats[4]; /* tx_packets, tx_bytes, rx_packets, rx_bytes */

JNIEXPORT void JNICALL Java_com_velrivex_TProxyService_TProxyStartService(JNIEnv *env, jclass cls, jstring path, jint fd)
{
    char line[512], sect[64] = "", addr[256] = "";
    int port = 0;
    if (path == NULL) return;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return;
    FILE *f = fopen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return;
    while (fgets(line, sizeof line, f)) {
        char *k = line + strspn(line, " "), *v = strchr(k, ':');
        if (v == NULL) continue;
        *v++ = 0;
        v += strspn(v, " '\"");
        v[strcspn(v, "'\"\r\n")] = 0;
        if (k == line) snprintf(sect, sizeof sect, "%.63s", k);
        else if (strcmp(sect, "socks5") == 0 && strcmp(k, "port") == 0) port = atoi(v);
        else if (strcmp(sect, "socks5") == 0 && strcmp(k, "address") == 0) snprintf(addr, sizeof addr, "%.255s", v);
    }
    fclose(f);
    pthread_mutex_lock(&lock);
    if (!running && port > 0 && port < 65536 && addr[0]) {
        running = 1;
        tun_fd = fd;
        socks_port = port;
        strcpy(socks_addr, addr);
        memset(stats, 0, sizeof stats);
        fprintf(stderr, "hev-socks5-tunnel stand-in: fd %d -> socks5 %s:%d\n", tun_fd, socks_addr, socks_port);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_velrivex_TProxyService_TProxyStopService(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    running = 0;
    tun_fd = -1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlongArray JNICALL Java_com_velrivex_TProxyService_TProxyGetStats(JNIEnv *env, jclass cls)
{
    jlongArray r = (*env)->NewLongArray(env, 4);
    if (r == NULL) return NULL;
    pthread_mutex_lock(&lock);
    (*env)->SetLongArrayRegion(env, r, 0, 4, stats);
    pthread_mutex_unlock(&lock);
    return r;
}
