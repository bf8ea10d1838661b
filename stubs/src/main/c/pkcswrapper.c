/*
 * Stand-in for the JNI library of kz.prilano.hsm.PKCSWrapper (key "jniLibraryPath64bit") and for the
 * PKCS library it loads (key "pkcsLibraryPath64bit"). pkcsLoadLib dlopen()s the named library, as
 * the real host does, and pkcsUnloadLib closes it; every JNI function then passes its arguments
 * unchanged to the static int method of the same name and arguments in stubs.pkcs.PkcsLibrary, which
 * does the work in Java. An exception there reaches the caller of the native method. Only the natives
 * that PKCSWrapper's public methods call are here (not pkcsOpenContext, pkcsSetSign).
 */
#include <dlfcn.h>
#define FORWARD_CLASS "stubs/pkcs/PkcsLibrary"
#include "forward.h"

#define CKR_GENERAL_ERROR 5

#define JNI(type, name) JNIEXPORT type JNICALL Java_kz_prilano_hsm_PKCSWrapper_##name
typedef jbyteArray B;

static void *module;

JNI(jint, pkcsLoadLib)(JNIEnv *env, jclass c, B libName)
{
    jbyte *path = (*env)->GetByteArrayElements(env, libName, NULL);
    void *loaded = dlopen((const char *) path, RTLD_NOW);
    (*env)->ReleaseByteArrayElements(env, libName, path, JNI_ABORT);
    if (loaded == NULL)
        return CKR_GENERAL_ERROR;
    if (module != NULL)
        dlclose(module);
    module = loaded;
    return forward(env, "pkcsLoadLib", "([B)I", libName);
}
JNI(void, pkcsUnloadLib)(JNIEnv *env, jclass c)
{
    forward(env, "pkcsUnloadLib", "()I");
    if (module != NULL)
        dlclose(module);
    module = NULL;
}
JNI(jint, pkcsOpenContextEx)(JNIEnv *env, jclass c, B phProv, jint slot, jint keyAlg, jint keySize, B pin,
        jint pinLength, B container, jint flags)
{ return forward(env, "pkcsOpenContextEx", "([BIII[BI[BI)I", phProv, slot, keyAlg, keySize, pin, pinLength,
        container, flags); }
JNI(jint, pkcsCloseContext)(JNIEnv *env, jclass c, B phProv)
{ return forward(env, "pkcsCloseContext", "([B)I", phProv); }
JNI(jint, pkcsCloseContextEx)(JNIEnv *env, jclass c, B phProv, jint flags)
{ return forward(env, "pkcsCloseContextEx", "([BI)I", phProv, flags); }
JNI(jint, pkcsExportPublicKey)(JNIEnv *env, jclass c, B phProv, B keyBlob, B blobSize)
{ return forward(env, "pkcsExportPublicKey", "([B[B[B)I", phProv, keyBlob, blobSize); }
JNI(jint, pkcsGetSecurityToken)(JNIEnv *env, jclass c, B phProv, B container, B password, jint flags,
        B tokenBlob, B blobSize)
{ return forward(env, "pkcsGetSecurityToken", "([B[B[BI[B[B)I", phProv, container, password, flags,
        tokenBlob, blobSize); }
JNI(jint, pkcsSetSecurityToken)(JNIEnv *env, jclass c, B phProv, B container, B password, B tokenBlob,
        jint tokenBlobLength)
{ return forward(env, "pkcsSetSecurityToken", "([B[B[B[BI)I", phProv, container, password, tokenBlob,
        tokenBlobLength); }
JNI(jint, pkcsSetSignHash)(JNIEnv *env, jclass c, B phProv, B oid, B hash, jint hashSize, B sig, B sigLen)
{ return forward(env, "pkcsSetSignHash", "([B[B[BI[B[B)I", phProv, oid, hash, hashSize, sig, sigLen); }
