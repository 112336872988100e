/*
 * Stand-in for the native library "kaikaiwifitrunk" that com.vallevex.wifione.Capi loads.
 * The real library is not to be had; this one does the plain work its callers need:
 *   ec/nc  -> UTF-8 bytes of {"method":<method>,"params":<json>}
 *   de     -> the reply bytes as they are
 *   ae/ad  -> a string to its stored form (hex of its UTF-8 bytes) and back
 *   getid  -> Settings.Secure.ANDROID_ID of this device
 * Only these six of Capi's native methods are called.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jbyteArray to_bytes(JNIEnv *env, const char *s, size_t n) {
    jbyteArray out = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) n, (const jbyte *) s);
    return out;
}

static jbyteArray encode(JNIEnv *env, jstring method, jstring json) {
    const char *m = method ? (*env)->GetStringUTFChars(env, method, NULL) : "";
    const char *p = json ? (*env)->GetStringUTFChars(env, json, NULL) : "null";
    size_t len = strlen(m) * 2 + strlen(p) + 32;
    char *buf = malloc(len);
    char *q = buf;
    q += sprintf(q, "{\"method\":\"");
    for (const char *c = m; *c; c++) {
        if (*c == '"' || *c == '\\') *q++ = '\\';
        *q++ = *c;
    }
    q += sprintf(q, "\",\"params\":%s}", *p ? p : "null");
    jbyteArray out = to_bytes(env, buf, (size_t) (q - buf));
    free(buf);
    if (method) (*env)->ReleaseStringUTFChars(env, method, m);
    if (json) (*env)->ReleaseStringUTFChars(env, json, p);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_vallevex_wifione_Capi_ec(JNIEnv *env, jobject self, jobject ctx, jstring method, jstring json) {
    return encode(env, method, json);
}

JNIEXPORT jbyteArray JNICALL Java_com_vallevex_wifione_Capi_nc(JNIEnv *env, jobject self, jobject ctx, jstring method, jstring json) {
    return encode(env, method, json);
}

JNIEXPORT jbyteArray JNICALL Java_com_vallevex_wifione_Capi_de(JNIEnv *env, jobject self, jbyteArray in) {
    return in;
}

/* Java strings cross as modified UTF-8 here; hex keeps them intact both ways. */
JNIEXPORT jstring JNICALL Java_com_vallevex_wifione_Capi_ae(JNIEnv *env, jobject self, jobject ctx, jstring plain) {
    if (plain == NULL) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, plain, NULL);
    size_t n = strlen(s);
    char *hex = malloc(n * 2 + 1);
    for (size_t i = 0; i < n; i++) sprintf(hex + i * 2, "%02x", (unsigned char) s[i]);
    hex[n * 2] = 0;
    (*env)->ReleaseStringUTFChars(env, plain, s);
    jstring out = (*env)->NewStringUTF(env, hex);
    free(hex);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_vallevex_wifione_Capi_ad(JNIEnv *env, jobject self, jobject ctx, jstring cipher) {
    if (cipher == NULL) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, cipher, NULL);
    size_t n = strlen(s) / 2;
    char *plain = malloc(n + 1);
    for (size_t i = 0; i < n; i++) {
        unsigned int v = 0;
        sscanf(s + i * 2, "%2x", &v);
        plain[i] = (char) v;
    }
    plain[n] = 0;
    (*env)->ReleaseStringUTFChars(env, cipher, s);
    jstring out = (*env)->NewStringUTF(env, plain);
    free(plain);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_vallevex_wifione_Capi_getid(JNIEnv *env, jobject self, jobject ctx) {
    jclass ctxClass = (*env)->GetObjectClass(env, ctx);
    jmethodID getResolver = (*env)->GetMethodID(env, ctxClass, "getContentResolver", "()Landroid/content/ContentResolver;");
    jobject resolver = (*env)->CallObjectMethod(env, ctx, getResolver);
    jclass secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
    jmethodID getString = (*env)->GetStaticMethodID(env, secure, "getString",
            "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "android_id");
    return (jstring) (*env)->CallStaticObjectMethod(env, secure, getString, resolver, key);
}
