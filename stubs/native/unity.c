/* Stand-in for the Unity engine's native library, which the UnityPlayer stand-in loads: of it,
 * only the nativeCrash() of CrashReportingPlugin, which ends the process with a native crash. */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT void JNICALL Java_dk_jaltator_crashreporting_CrashReportingPlugin_nativeCrash(
        JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    abort();
}
