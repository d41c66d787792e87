/*
 * Stand-in for the native library cosmetic_probe (an overlay renderer's probe), which can't be
 * had here: installing it hooks nothing and reports success.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_github_kr328_clash_core_fwq_CosmeticNativeProbe_nativeInstall(JNIEnv *env, jclass type) {
    return 0;
}
