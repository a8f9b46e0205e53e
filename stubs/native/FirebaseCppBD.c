/* Stand-in for the native library that the application class loads at start (Firebase's C++
 * side of the game): built with gcc for this machine so that System.loadLibrary finds it. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
