/*
 * Part of the JNI stand-ins pkcswrapper.c and tokenplugin.c: forward() calls the static int method
 * name (signature sig) of the Java class FORWARD_CLASS, which the including file defines, with the
 * remaining arguments; -1 (an exception pending) if the class or method is not found.
 */
#include <jni.h>
#include <stdarg.h>

static jint forward(JNIEnv *env, const char *name, const char *sig, ...)
{
    static jclass cls;
    if (cls == NULL) {
        jclass found = (*env)->FindClass(env, FORWARD_CLASS);
        if (found == NULL)
            return -1;
        cls = (jclass) (*env)->NewGlobalRef(env, found);
    }
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (method == NULL)
        return -1;
    va_list args;
    va_start(args, sig);
    jint result = (*env)->CallStaticIntMethodV(env, cls, method, args);
    va_end(args);
    return result;
}
