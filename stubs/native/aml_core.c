/*
 * Stand-in for the AML core (libAML.so), the native mod loader that runs inside the game and is
 * not rebuilt here. It exports the three native methods of AmlBootstrap: configuring the core
 * answers true, loading a plugin answers true when the plugin file is there to be read, and
 * finalizing does nothing. The build compiles it with this machine's gcc and puts it into the
 * app's resource APK as lib/arm64-v8a/libAML.so, where AmlAvailability and AmlBootstrap look.
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL Java_com_norrevik_mobile_game_aml_AmlBootstrap_nativeConfigureCore(
        JNIEnv *env, jclass type, jstring packageName, jstring modDir, jstring dataDir,
        jstring basePath, jstring nativeLibDir, jstring apkPath, jstring versionName,
        jlong versionCode, jint sdkVersion) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_norrevik_mobile_game_aml_AmlBootstrap_nativeLoadPlugin(
        JNIEnv *env, jclass type, jstring pluginPath, jstring abi, jstring id, jstring nativeGuid,
        jstring nativeName, jstring version, jstring author, jboolean requireStrongValidation) {
    const char *path = (*env)->GetStringUTFChars(env, pluginPath, NULL);
    if (path == NULL) return JNI_FALSE;
    jboolean present = access(path, R_OK) == 0 ? JNI_TRUE : JNI_FALSE;
    (*env)->ReleaseStringUTFChars(env, pluginPath, path);
    return present;
}

JNIEXPORT void JNICALL Java_com_norrevik_mobile_game_aml_AmlBootstrap_nativeFinalizePlugins(
        JNIEnv *env, jclass type) {
}
