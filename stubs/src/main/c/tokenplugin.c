/*
 * Stand-in for the native token plugin library that kz.prilano.tumarcsp.plugin.PluginWrapper
 * loads in initialize(Map) (key "pluginLibraryPath64bit"). Each of the 12 JNI functions passes its
 * arguments unchanged to the static method of the same name and signature in stubs.plugin.Token,
 * which does the work in Java; an exception there reaches the caller of the native method.
 */
#define FORWARD_CLASS "stubs/plugin/Token"
#include "forward.h"

#define JNI(name) JNIEXPORT jint JNICALL Java_kz_prilano_tumarcsp_plugin_PluginWrapper_##name
typedef jbyteArray B;

JNI(tokenOpen)(JNIEnv *env, jclass c, B tokenId, B pin, B libName, B h, jint flags, B hTok)
{ return forward(env, "tokenOpen", "([B[B[B[BI[B)I", tokenId, pin, libName, h, flags, hTok); }
JNI(tokenKeysCount)(JNIEnv *env, jclass c, B hTok, B count)
{ return forward(env, "tokenKeysCount", "([B[B)I", hTok, count); }
JNI(tokenGetInfo)(JNIEnv *env, jclass c, B hTok, jobjectArray info)
{ return forward(env, "tokenGetInfo", "([B[[B)I", hTok, info); }
JNI(tokenGetKeyInfo)(JNIEnv *env, jclass c, B hTok, jint knum, B label, B type, B state, B oid, B gtm,
        B pkey, B pkeySize, B crt, B crtSize)
{ return forward(env, "tokenGetKeyInfo", "([BI[B[B[B[B[B[B[B[B[B)I", hTok, knum, label, type, state, oid,
        gtm, pkey, pkeySize, crt, crtSize); }
JNI(tokenGenKey)(JNIEnv *env, jclass c, B hTok, B oid, B pkey, B pkeySize)
{ return forward(env, "tokenGenKey", "([B[B[B[B)I", hTok, oid, pkey, pkeySize); }
JNI(tokenSetCert)(JNIEnv *env, jclass c, B hTok, B label, B crt, jlong crtSize)
{ return forward(env, "tokenSetCert", "([B[B[BJ)I", hTok, label, crt, crtSize); }
JNI(tokenDelKey)(JNIEnv *env, jclass c, B hTok, B label)
{ return forward(env, "tokenDelKey", "([B[B)I", hTok, label); }
JNI(tokenDelCert)(JNIEnv *env, jclass c, B hTok, B label)
{ return forward(env, "tokenDelCert", "([B[B)I", hTok, label); }
JNI(tokenHashData)(JNIEnv *env, jclass c, B hTok, jint algId, B data, jlong dataSize, B hash, B hashSize)
{ return forward(env, "tokenHashData", "([BI[BJ[B[B)I", hTok, algId, data, dataSize, hash, hashSize); }
JNI(tokenSignHash)(JNIEnv *env, jclass c, B hTok, B keyLabel, B hash, jint hashSize, B sign, B signSize)
{ return forward(env, "tokenSignHash", "([B[B[BI[B[B)I", hTok, keyLabel, hash, hashSize, sign, signSize); }
JNI(tokenChangePin)(JNIEnv *env, jclass c, B hTok, B pin)
{ return forward(env, "tokenChangePin", "([B[B)I", hTok, pin); }
JNI(tokenClose)(JNIEnv *env, jclass c, B hTok)
{ return forward(env, "tokenClose", "([B)I", hTok); }
