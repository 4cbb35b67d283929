/*
 * Stand-in for libwg-go, the tunnel engine that AwgNative loads (no registry serves it for this
 * JVM). It moves no packets: it keeps the settings given per handle, answers wgGetConfig with them
 * and last_handshake_time_sec of the turn-on time, and opens real UDP sockets for
 * wgGetSocketV4/V6.
 */
#include <jni.h>
#include <netinet/in.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_TUNNELS 16

static struct tunnel {
    char *settings;
    long started;
    int v4, v6;
} tunnels[MAX_TUNNELS];

static struct tunnel *find(jint handle) {
    if (handle < 0 || handle >= MAX_TUNNELS || !tunnels[handle].settings) return NULL;
    return &tunnels[handle];
}

JNIEXPORT jint JNICALL Java_eu_solridor_vpn_vpn_AwgNative_wgTurnOn(
        JNIEnv *env, jclass cls, jstring name, jint tun_fd, jstring settings) {
    if (tun_fd < 0 || settings == NULL) return -1;
    for (int i = 0; i < MAX_TUNNELS; i++) {
        if (tunnels[i].settings) continue;
        const char *text = (*env)->GetStringUTFChars(env, settings, NULL);
        tunnels[i].settings = strdup(text);
        (*env)->ReleaseStringUTFChars(env, settings, text);
        tunnels[i].started = (long) time(NULL);
        tunnels[i].v4 = socket(AF_INET, SOCK_DGRAM, 0);
        tunnels[i].v6 = socket(AF_INET6, SOCK_DGRAM, 0);
        return i;
    }
    return -1;
}

JNIEXPORT void JNICALL Java_eu_solridor_vpn_vpn_AwgNative_wgTurnOff(
        JNIEnv *env, jclass cls, jint handle) {
    struct tunnel *t = find(handle);
    if (!t) return;
    if (t->v4 >= 0) close(t->v4);
    if (t->v6 >= 0) close(t->v6);
    free(t->settings);
    t->settings = NULL;
}

JNIEXPORT jint JNICALL Java_eu_solridor_vpn_vpn_AwgNative_wgGetSocketV4(
        JNIEnv *env, jclass cls, jint handle) {
    struct tunnel *t = find(handle);
    return t ? t->v4 : -1;
}

JNIEXPORT jint JNICALL Java_eu_solridor_vpn_vpn_AwgNative_wgGetSocketV6(
        JNIEnv *env, jclass cls, jint handle) {
    struct tunnel *t = find(handle);
    return t ? t->v6 : -1;
}

JNIEXPORT jstring JNICALL Java_eu_solridor_vpn_vpn_AwgNative_wgGetConfig(
        JNIEnv *env, jclass cls, jint handle) {
    struct tunnel *t = find(handle);
    if (!t) return NULL;
    size_t size = strlen(t->settings) + 64;
    char *text = malloc(size);
    snprintf(text, size, "%s%slast_handshake_time_sec=%ld\n", t->settings,
             t->settings[0] && t->settings[strlen(t->settings) - 1] != '\n' ? "\n" : "",
             t->started);
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

JNIEXPORT jstring JNICALL Java_eu_solridor_vpn_vpn_AwgNative_wgVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in (no tunnel engine)");
}
