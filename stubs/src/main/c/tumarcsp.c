/*
 * Stand-in for the native TumarCSP library (libcptumar). It exports the CP* functions of
 * kz.prilano.tumarcsp.TumarCSPJNA that the library calls and forwards each call, its arguments
 * widened to longs (pointers as addresses), over JNI to stubs.tumarcsp.TumarCsp.call(String,
 * long[]), which does the work in Java. The running JVM is found with JNI_GetCreatedJavaVMs via dlsym.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <stdint.h>

typedef jint (JNICALL *GetVMs)(JavaVM **, jsize, jsize *);

static int forward(const char *name, int n, const jlong *args)
{
    static JavaVM *vm;
    static jclass cls;
    static jmethodID call;
    JNIEnv *env;
    jsize count = 0;
    if (vm == NULL) {
        GetVMs get = (GetVMs) dlsym(RTLD_DEFAULT, "JNI_GetCreatedJavaVMs");
        if (get == NULL || get(&vm, 1, &count) != JNI_OK || count < 1)
            return 0;
    }
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK
            && (*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK)
        return 0;
    if (cls == NULL) {
        /* the system class loader holds the stand-in, whoever loaded this library */
        jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
        jmethodID getSystem = (*env)->GetStaticMethodID(env, loaderClass, "getSystemClassLoader",
                "()Ljava/lang/ClassLoader;");
        jobject loader = (*env)->CallStaticObjectMethod(env, loaderClass, getSystem);
        jmethodID loadClass = (*env)->GetMethodID(env, loaderClass, "loadClass",
                "(Ljava/lang/String;)Ljava/lang/Class;");
        jclass found = (jclass) (*env)->CallObjectMethod(env, loader, loadClass,
                (*env)->NewStringUTF(env, "stubs.tumarcsp.TumarCsp"));
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            return 0;
        }
        call = (*env)->GetStaticMethodID(env, found, "call", "(Ljava/lang/String;[J)I");
        cls = (jclass) (*env)->NewGlobalRef(env, found);
    }
    jlongArray array = (*env)->NewLongArray(env, n);
    (*env)->SetLongArrayRegion(env, array, 0, n, args);
    jint result = (*env)->CallStaticIntMethod(env, cls, call, (*env)->NewStringUTF(env, name), array);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        result = 0;
    }
    (*env)->DeleteLocalRef(env, array);
    return result;
}

#define P(x) ((jlong) (intptr_t) (x))
#define FWD(name, ...) { jlong a[] = { __VA_ARGS__ }; return forward(name, sizeof a / sizeof a[0], a); }

int CPAcquireContext(void *phProv, const char *cont, int flags, void *res)
FWD("CPAcquireContext", P(phProv), P(cont), flags, P(res))
int CPReleaseContext(void *hProv, int flags)
FWD("CPReleaseContext", P(hProv), flags)
int CPGetProvParam(void *hProv, int param, void *data, void *len, int flags)
FWD("CPGetProvParam", P(hProv), param, P(data), P(len), flags)
int CPSetProvParam(void *hProv, int param, void *data, int flags)
FWD("CPSetProvParam", P(hProv), param, P(data), flags)
int CPImportKey(void *hProv, void *blob, int len, void *hPub, int flags, void *phKey)
FWD("CPImportKey", P(hProv), P(blob), len, P(hPub), flags, P(phKey))
int CPDestroyKey(void *hProv, void *hKey)
FWD("CPDestroyKey", P(hProv), P(hKey))
int CPGenKey(void *hProv, int alg, int flags, void *phKey)
FWD("CPGenKey", P(hProv), alg, flags, P(phKey))
int CPExportKey(void *hProv, void *hKey, void *hPub, int type, int flags, void *data, void *len)
FWD("CPExportKey", P(hProv), P(hKey), P(hPub), type, flags, P(data), P(len))
int CPDecrypt(void *hProv, void *hKey, void *hHash, int fin, int flags, void *data, void *len)
FWD("CPDecrypt", P(hProv), P(hKey), P(hHash), fin, flags, P(data), P(len))
int CPEncrypt(void *hProv, void *hKey, void *hHash, int fin, int flags, void *data, void *len, int bufLen)
FWD("CPEncrypt", P(hProv), P(hKey), P(hHash), fin, flags, P(data), P(len), bufLen)
int CPGenRandom(void *hProv, int len, void *buf)
FWD("CPGenRandom", P(hProv), len, P(buf))
int CPSetKeyParam(void *hProv, void *hKey, int param, void *data, int flags)
FWD("CPSetKeyParam", P(hProv), P(hKey), param, P(data), flags)
int CPGetKeyParam(void *hProv, void *hKey, int param, void *data, void *len, int flags)
FWD("CPGetKeyParam", P(hProv), P(hKey), param, P(data), P(len), flags)
int CPGetUserKey(void *hProv, int spec, void *phKey)
FWD("CPGetUserKey", P(hProv), spec, P(phKey))
int CPCreateHash(void *hProv, int alg, void *hKey, int flags, void *phHash)
FWD("CPCreateHash", P(hProv), alg, P(hKey), flags, P(phHash))
int CPDestroyHash(void *hProv, void *hHash)
FWD("CPDestroyHash", P(hProv), P(hHash))
int CPGetHashParam(void *hProv, void *hHash, int param, void *data, void *len, int flags)
FWD("CPGetHashParam", P(hProv), P(hHash), param, P(data), P(len), flags)
int CPSetHashParam(void *hProv, void *hHash, int param, void *data, int flags)
FWD("CPSetHashParam", P(hProv), P(hHash), param, P(data), flags)
int CPHashData(void *hProv, void *hHash, void *data, int len, int flags)
FWD("CPHashData", P(hProv), P(hHash), P(data), len, flags)
int CPSignHash(void *hProv, void *hHash, int spec, void *desc, int flags, void *sig, void *len)
FWD("CPSignHash", P(hProv), P(hHash), spec, P(desc), flags, P(sig), P(len))
int CPVerifySignature(void *hProv, void *hHash, void *sig, int len, void *hPub, void *desc, int flags)
FWD("CPVerifySignature", P(hProv), P(hHash), P(sig), len, P(hPub), P(desc), flags)
