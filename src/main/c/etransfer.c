/* libetransfer: the native methods of com.velrivex.datamgr.
 * base64encrypt/base64decrypt are plain Base64 of the UTF-8 text (the names are the protocol's),
 * curl POSTs a body to the service and returns the answer. VPNSERVICE_URL, when set, replaces
 * the scheme and host of every URL (e.g. http://127.0.0.1:18480). */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <curl/curl.h>

static const char b64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

typedef struct { char *p; size_t n; } buf_t;

/* UTF-8 bytes of a Java string (not JNI's modified UTF-8), malloc'd and NUL-terminated */
static char *utf8(JNIEnv *env, jstring s, size_t *len)
{
    *len = 0;
    if (s == NULL) return calloc(1, 1);
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID mid = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray arr = (*env)->CallObjectMethod(env, s, mid, (*env)->NewStringUTF(env, "UTF-8"));
    if (arr == NULL) return NULL;
    *len = (*env)->GetArrayLength(env, arr);
    char *p = malloc(*len + 1);
    if (p == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, arr, 0, *len, (jbyte *)p);
    p[*len] = 0;
    return p;
}

/* Java string from UTF-8 bytes (new String(bytes, "UTF-8"): bad bytes become U+FFFD) */
static jstring jstr(JNIEnv *env, const char *p, size_t n)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID mid = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray arr = (*env)->NewByteArray(env, n);
    if (arr == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *)p);
    return (*env)->NewObject(env, cls, mid, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    curl_global_init(CURL_GLOBAL_DEFAULT);
    return JNI_VERSION_1_6;
}

JNIEXPORT jstring JNICALL Java_com_velrivex_datamgr_base64encrypt(JNIEnv *env, jclass cls, jstring info)
{
    size_t n, i, j = 0;
    unsigned char *s = (unsigned char *)utf8(env, info, &n);
    if (s == NULL) return NULL;
    char *o = malloc((n + 2) / 3 * 4 + 1);
    for (i = 0; o != NULL && i < n; i += 3) {
        unsigned v = s[i] << 16 | (i + 1 < n ? s[i + 1] << 8 : 0) | (i + 2 < n ? s[i + 2] : 0);
        o[j++] = b64[v >> 18 & 63];
        o[j++] = b64[v >> 12 & 63];
        o[j++] = i + 1 < n ? b64[v >> 6 & 63] : '=';
        o[j++] = i + 2 < n ? b64[v & 63] : '=';
    }
    jstring r = o ? jstr(env, o, j) : NULL;
    free(s);
    free(o);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_velrivex_datamgr_base64decrypt(JNIEnv *env, jclass cls, jstring info)
{
    size_t n, j = 0;
    char *s = utf8(env, info, &n), *q;
    if (s == NULL) return NULL;
    char *o = malloc(n / 4 * 3 + 3);
    unsigned v = 0, k = 0;
    /* whitespace and other characters outside the alphabet are skipped, '=' ends the data */
    for (char *c = s; o != NULL && *c && *c != '='; c++) {
        if ((q = strchr(b64, *c)) == NULL) continue;
        v = v << 6 | (unsigned)(q - b64);
        if (++k == 4) {
            o[j++] = v >> 16;
            o[j++] = v >> 8;
            o[j++] = v;
            v = k = 0;
        }
    }
    if (o != NULL && k == 2) o[j++] = v >> 4;
    if (o != NULL && k == 3) { o[j++] = v >> 10; o[j++] = v >> 2; }
    jstring r = o ? jstr(env, o, j) : NULL;
    free(s);
    free(o);
    return r;
}

static size_t on_data(char *p, size_t size, size_t nmemb, void *user)
{
    buf_t *b = user;
    char *t = realloc(b->p, b->n + size * nmemb + 1);
    if (t == NULL) return 0;
    memcpy(t + b->n, p, size * nmemb);
    b->p = t;
    b->n += size * nmemb;
    return size * nmemb;
}

JNIEXPORT jstring JNICALL Java_com_velrivex_datamgr_curl(JNIEnv *env, jclass cls, jstring jurl, jstring jbody)
{
    size_t ulen, blen;
    char *url = utf8(env, jurl, &ulen), *body = utf8(env, jbody, &blen), *full = NULL;
    const char *base = getenv("VPNSERVICE_URL");
    buf_t out = { NULL, 0 };
    jstring r = NULL;
    CURL *c = curl_easy_init();
    if (url == NULL || body == NULL || c == NULL) goto done;
    if (base != NULL && *base) {
        /* keep the path: everything from the first '/' after "://" */
        char *path = strstr(url, "://");
        path = strchr(path ? path + 3 : url, '/');
        if (path == NULL) path = "";
        size_t bl = strlen(base);
        if (bl > 0 && base[bl - 1] == '/') bl--;
        if ((full = malloc(bl + strlen(path) + 1)) == NULL) goto done;
        memcpy(full, base, bl);
        strcpy(full + bl, path);
    }
    struct curl_slist *hdr = curl_slist_append(NULL, "Content-Type: text/plain");
    hdr = curl_slist_append(hdr, "Expect:");
    curl_easy_setopt(c, CURLOPT_URL, full ? full : url);
    curl_easy_setopt(c, CURLOPT_HTTPHEADER, hdr);
    curl_easy_setopt(c, CURLOPT_POSTFIELDS, body);
    curl_easy_setopt(c, CURLOPT_POSTFIELDSIZE, (long)blen);
    curl_easy_setopt(c, CURLOPT_CONNECTTIMEOUT, 10L);
    curl_easy_setopt(c, CURLOPT_TIMEOUT, 30L);
    curl_easy_setopt(c, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, on_data);
    curl_easy_setopt(c, CURLOPT_WRITEDATA, &out);
    long status = 0;
    if (curl_easy_perform(c) == CURLE_OK &&
        curl_easy_getinfo(c, CURLINFO_RESPONSE_CODE, &status) == CURLE_OK && status < 400)
        r = jstr(env, out.p ? out.p : "", out.n);
    curl_slist_free_all(hdr);
done:
    if (c) curl_easy_cleanup(c);
    free(url);
    free(body);
    free(full);
    free(out.p);
    return r;
}
