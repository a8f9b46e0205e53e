/* Stand-in for AppCenter's native crash reporter (Breakpad) that AppCenterCrashesPlugin loads:
 * setUpBreakpad(path) arranges that a native crash leaves a dump file in that folder, and
 * nativeCrash() ends the process with a native crash. On this host the JVM turns a fault in native
 * code into abort(), so the abort signal is the one caught. */
#include <jni.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>

static char dump_path[4096];

static void write_dump(int sig) {
    int fd = open(dump_path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (fd >= 0) {
        char line[] = "native crash, signal 00\n";
        line[21] = (char) ('0' + sig / 10 % 10);
        line[22] = (char) ('0' + sig % 10);
        write(fd, line, sizeof line - 1);
        close(fd);
    }
    signal(sig, SIG_DFL);
    raise(sig);
}

JNIEXPORT void JNICALL Java_dk_jaltator_appcentercrashes_AppCenterCrashesPlugin_setUpBreakpad(
        JNIEnv *env, jobject self, jstring path) {
    (void) self;
    const char *folder = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(dump_path, sizeof dump_path, "%s/%ld-%d.dmp", folder, (long) time(NULL), (int) getpid());
    (*env)->ReleaseStringUTFChars(env, path, folder);
    signal(SIGABRT, write_dump);
}

JNIEXPORT void JNICALL Java_dk_jaltator_appcentercrashes_AppCenterCrashesPlugin_nativeCrash(
        JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    abort();
}
