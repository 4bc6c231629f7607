/*
 * Stand-in for the shell's native 3D engine, which is a renderer and is not rebuilt here.
 * It defines a JNI function for every native method the Java code declares. Each records its
 * call through enginestub.EngineRecorder.record and returns a plain value: nativeOnCreate true,
 * other booleans false. Nothing is drawn and no adapter is called. While EngineRecorder.missing
 * is set, nativeOnCreate throws UnsatisfiedLinkError as a missing engine library would.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static jclass recorder;
static jmethodID record;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    recorder = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "enginestub/EngineRecorder"));
    record = (*env)->GetStaticMethodID(env, recorder, "record", "(Ljava/lang/String;)V");
    return JNI_VERSION_1_6;
}

/* Appends one argument's text to buf. */
static void arg(JNIEnv *env, char *buf, size_t size, char type, va_list *ap) {
    size_t len = strlen(buf);
    char *out = buf + len;
    size -= len;
    switch (type) {
    case 'I': snprintf(out, size, "%d", va_arg(*ap, jint)); break;
    case 'Z': snprintf(out, size, "%s", va_arg(*ap, jint) ? "true" : "false"); break;
    case 'J': snprintf(out, size, "%lld", (long long) va_arg(*ap, jlong)); break;
    case 'F': snprintf(out, size, "%g", va_arg(*ap, double)); break;
    case 'S': {
        jstring s = va_arg(*ap, jstring);
        if (s == NULL) {
            snprintf(out, size, "null");
        } else {
            const char *c = (*env)->GetStringUTFChars(env, s, NULL);
            snprintf(out, size, "%s", c);
            (*env)->ReleaseStringUTFChars(env, s, c);
        }
        break;
    }
    case 'B': {
        jarray a = va_arg(*ap, jarray);
        if (a == NULL) {
            snprintf(out, size, "null");
        } else {
            snprintf(out, size, "[%d]", (int) (*env)->GetArrayLength(env, a));
        }
        break;
    }
    default: {
        jobject o = va_arg(*ap, jobject);
        if (o == NULL) {
            snprintf(out, size, "null");
        } else {
            jclass cls = (*env)->GetObjectClass(env, o);
            jstring name = (*env)->CallObjectMethod(env, cls,
                    (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Class"), "getName", "()Ljava/lang/String;"));
            const char *c = (*env)->GetStringUTFChars(env, name, NULL);
            snprintf(out, size, "%s", c);
            (*env)->ReleaseStringUTFChars(env, name, c);
        }
    }
    }
}

/*
 * Records "name(a, b, ...)". Each letter of types tells one argument's type: I int, Z boolean,
 * J long, F float, S string, B array (by length), O any other object (by class name).
 */
static void rec(JNIEnv *env, const char *name, const char *types, ...) {
    char buf[4096];
    va_list ap;
    snprintf(buf, sizeof buf, "%s(", name);
    va_start(ap, types);
    for (const char *t = types; *t; t++) {
        if (t != types) {
            strncat(buf, ", ", sizeof buf - strlen(buf) - 1);
        }
        arg(env, buf, sizeof buf, *t, &ap);
    }
    va_end(ap);
    strncat(buf, ")", sizeof buf - strlen(buf) - 1);
    jstring call = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticVoidMethod(env, recorder, record, call);
    (*env)->DeleteLocalRef(env, call);
}

#define FN(cls, name) JNIEXPORT void JNICALL Java_##cls##_##name
#define BOOL_FN(cls, name) JNIEXPORT jboolean JNICALL Java_##cls##_##name

/* com.torbedor.shell.ShellApplication */
BOOL_FN(com_torbedor_shell_ShellApplication, isModeScroll)(JNIEnv *env, jclass c) { rec(env, "isModeScroll", ""); return JNI_FALSE; }
BOOL_FN(com_torbedor_shell_ShellApplication, nativeOnCreate)(JNIEnv *env, jclass c) {
    rec(env, "nativeOnCreate", "");
    if ((*env)->GetStaticBooleanField(env, recorder, (*env)->GetStaticFieldID(env, recorder, "missing", "Z"))) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError"), "engine library missing");
    }
    return JNI_TRUE;
}
FN(com_torbedor_shell_ShellApplication, nativeOnLowMemory)(JNIEnv *env, jclass c) { rec(env, "nativeOnLowMemory", ""); }
FN(com_torbedor_shell_ShellApplication, nativeOnTrimMemory)(JNIEnv *env, jclass c, jint level) { rec(env, "nativeOnTrimMemory", "I", level); }
FN(com_torbedor_shell_ShellApplication, nContextResume)(JNIEnv *env, jclass c, jstring name) { rec(env, "nContextResume", "S", name); }
FN(com_torbedor_shell_ShellApplication, nContextPause)(JNIEnv *env, jclass c, jstring name) { rec(env, "nContextPause", "S", name); }

/* com.torbedor.shell.activities.ShellActivity */
FN(com_torbedor_shell_activities_ShellActivity, checkHome)(JNIEnv *env, jclass c) { rec(env, "checkHome", ""); }
FN(com_torbedor_shell_activities_ShellActivity, focusChanged)(JNIEnv *env, jclass c, jboolean f) { rec(env, "focusChanged", "Z", f); }
BOOL_FN(com_torbedor_shell_activities_ShellActivity, requestMenu)(JNIEnv *env, jclass c) { rec(env, "requestMenu", ""); return JNI_FALSE; }
FN(com_torbedor_shell_activities_ShellActivity, openHome)(JNIEnv *env, jclass c, jboolean r) { rec(env, "openHome", "Z", r); }
FN(com_torbedor_shell_activities_ShellActivity, openDialer)(JNIEnv *env, jclass c, jint code, jlong id, jstring number) { rec(env, "openDialer", "IJS", code, id, number); }
FN(com_torbedor_shell_activities_ShellActivity, openSettings)(JNIEnv *env, jclass c, jint code) { rec(env, "openSettings", "I", code); }
FN(com_torbedor_shell_activities_ShellActivity, openSearch)(JNIEnv *env, jclass c) { rec(env, "openSearch", ""); }

/* com.torbedor.shell.VSyncHandler, SmsBalanceUpdater, ImportFinishedReceiver */
FN(com_torbedor_shell_VSyncHandler, onVSync)(JNIEnv *env, jclass c, jlong ns) { rec(env, "onVSync", "J", ns); }
FN(com_torbedor_shell_SmsBalanceUpdater, OnBalanceSmsReceived)(JNIEnv *env, jclass c, jstring sender, jstring body) { rec(env, "OnBalanceSmsReceived", "SS", sender, body); }
FN(com_torbedor_shell_ImportFinishedReceiver, notifyImportFinished)(JNIEnv *env, jobject o) { rec(env, "notifyImportFinished", ""); }

/* com.torbedor.shell.opengl.NativeCallbacks */
FN(com_torbedor_shell_opengl_NativeCallbacks, onHomeLoadStarted)(JNIEnv *env, jobject o) { rec(env, "onHomeLoadStarted", ""); }
FN(com_torbedor_shell_opengl_NativeCallbacks, onHomeStarted)(JNIEnv *env, jobject o) { rec(env, "onHomeStarted", ""); }
FN(com_torbedor_shell_opengl_NativeCallbacks, onHomeResumed)(JNIEnv *env, jobject o) { rec(env, "onHomeResumed", ""); }
FN(com_torbedor_shell_opengl_NativeCallbacks, closeAllDialogs)(JNIEnv *env, jobject o) { rec(env, "closeAllDialogs", ""); }
FN(com_torbedor_shell_opengl_NativeCallbacks, SoundProfileNotifyChange)(JNIEnv *env, jobject o) { rec(env, "SoundProfileNotifyChange", ""); }
FN(com_torbedor_shell_opengl_NativeCallbacks, CallbackAuth)(JNIEnv *env, jobject o, jstring name, jstring token) { rec(env, "CallbackAuth", "SS", name, token); }
FN(com_torbedor_shell_opengl_NativeCallbacks, OnAuthChange)(JNIEnv *env, jclass c) { rec(env, "OnAuthChange", ""); }

/* com.torbedor.shell.opengl.NativeCalls */
FN(com_torbedor_shell_opengl_NativeCalls, handleSearchRequest)(JNIEnv *env, jclass c) { rec(env, "handleSearchRequest", ""); }
FN(com_torbedor_shell_opengl_NativeCalls, importSettings)(JNIEnv *env, jclass c, jstring path) { rec(env, "importSettings", "S", path); }
FN(com_torbedor_shell_opengl_NativeCalls, postWidgetScreenshot)(JNIEnv *env, jclass c, jint id, jobject bitmap, jint w, jint h) { rec(env, "postWidgetScreenshot", "IOII", id, bitmap, w, h); }
FN(com_torbedor_shell_opengl_NativeCalls, AddWidget)(JNIEnv *env, jclass c, jint token, jboolean isNew, jint id, jint minW, jint minH, jstring pkg, jstring cls, jint mode, jint minRW, jint minRH) { rec(env, "AddWidget", "IZIIISSIII", token, isNew, id, minW, minH, pkg, cls, mode, minRW, minRH); }
FN(com_torbedor_shell_opengl_NativeCalls, InitWidget)(JNIEnv *env, jclass c, jint token, jint id, jint minW, jint minH, jstring pkg, jstring cls, jint mode, jint minRW, jint minRH) { rec(env, "InitWidget", "IIIISSIII", token, id, minW, minH, pkg, cls, mode, minRW, minRH); }
FN(com_torbedor_shell_opengl_NativeCalls, DeleteWidget)(JNIEnv *env, jclass c, jint token, jint id) { rec(env, "DeleteWidget", "II", token, id); }
BOOL_FN(com_torbedor_shell_opengl_NativeCalls, isYandexPhone)(JNIEnv *env, jclass c) { rec(env, "isYandexPhone", ""); return JNI_FALSE; }

/* com.torbedor.shell.view.WidgetController2, com.torbedor.shell.widget.WidgetsModel */
FN(com_torbedor_shell_view_WidgetController2, finishTransaction)(JNIEnv *env, jclass c, jboolean ok) { rec(env, "finishTransaction", "Z", ok); }
FN(com_torbedor_shell_view_WidgetController2, deactivateTransaction)(JNIEnv *env, jclass c) { rec(env, "deactivateTransaction", ""); }
FN(com_torbedor_shell_widget_WidgetsModel, addWidgetInfo)(JNIEnv *env, jclass c, jint token, jstring pkg, jstring cls, jstring label, jint minW, jint minH, jstring preview, jboolean last) { rec(env, "addWidgetInfo", "ISSSIISZ", token, pkg, cls, label, minW, minH, preview, last); }
FN(com_torbedor_shell_widget_WidgetsModel, reloadWidgets)(JNIEnv *env, jclass c, jint token) { rec(env, "reloadWidgets", "I", token); }

/* com.torbedor.shell.adapters */
FN(com_torbedor_shell_adapters_CitiesAdapterAndroid, onCitySelected)(JNIEnv *env, jclass c, jint token, jint id, jstring name) { rec(env, "onCitySelected", "IIS", token, id, name); }
FN(com_torbedor_shell_adapters_AppAdapterAndroid, setVersionInfo)(JNIEnv *env, jobject o, jint peer, jstring version, jstring build, jlong date, jstring app, jstring pkg) { rec(env, "setVersionInfo", "ISSJSS", peer, version, build, date, app, pkg); }
FN(com_torbedor_shell_adapters_InputAdapterAndroid, onInputComplete)(JNIEnv *env, jclass c, jint token, jint listener, jint tag, jstring text, jint reason) { rec(env, "onInputComplete", "IIISI", token, listener, tag, text, reason); }
FN(com_torbedor_shell_adapters_InputAdapterAndroid, onInputChanged)(JNIEnv *env, jclass c, jint token, jint listener, jint tag, jstring text) { rec(env, "onInputChanged", "IIIS", token, listener, tag, text); }
FN(com_torbedor_shell_adapters_ProgramListAdapterAndroid, launcherBeginTransaction)(JNIEnv *env, jclass c) { rec(env, "launcherBeginTransaction", ""); }
FN(com_torbedor_shell_adapters_ProgramListAdapterAndroid, launcherEndTransaction)(JNIEnv *env, jclass c) { rec(env, "launcherEndTransaction", ""); }
FN(com_torbedor_shell_adapters_ProgramListAdapterAndroid, launcherDelete)(JNIEnv *env, jclass c, jstring action) { rec(env, "launcherDelete", "S", action); }
FN(com_torbedor_shell_adapters_ProgramListAdapterAndroid, launcherPut)(JNIEnv *env, jclass c, jstring key, jstring action, jstring pkg, jstring cls, jstring cats, jstring title, jboolean icon, jint color) { rec(env, "launcherPut", "SSSSSSZI", key, action, pkg, cls, cats, title, icon, color); }
FN(com_torbedor_shell_adapters_ProgramListAdapterAndroid, launcherSelect)(JNIEnv *env, jclass c, jstring key, jstring action, jstring pkg, jstring cls, jstring cats, jstring title, jboolean icon, jint color) { rec(env, "launcherSelect", "SSSSSSZI", key, action, pkg, cls, cats, title, icon, color); }
FN(com_torbedor_shell_adapters_ProgramListAdapterAndroid, launcherSelectDraft)(JNIEnv *env, jclass c, jstring tile, jstring icon, jint text, jint back) { rec(env, "launcherSelectDraft", "SSII", tile, icon, text, back); }

/* com.torbedor.shell.adapters.search.SearchAdapter */
FN(com_torbedor_shell_adapters_search_SearchAdapter, setVoiceSearchEnabled)(JNIEnv *env, jclass c, jboolean yes) { rec(env, "setVoiceSearchEnabled", "Z", yes); }
FN(com_torbedor_shell_adapters_search_SearchAdapter, onSearchEngineChanged)(JNIEnv *env, jclass c, jint engine) { rec(env, "onSearchEngineChanged", "I", engine); }
FN(com_torbedor_shell_adapters_search_SearchAdapter, onRecognitionDone)(JNIEnv *env, jclass c, jstring what) { rec(env, "onRecognitionDone", "S", what); }

/* com.torbedor.shell.adapters.wallpaper.WallpaperAdapterAndroid */
FN(com_torbedor_shell_adapters_wallpaper_WallpaperAdapterAndroid, addWallpaperApp)(JNIEnv *env, jclass c, jstring label, jstring icon) { rec(env, "addWallpaperApp", "SS", label, icon); }
FN(com_torbedor_shell_adapters_wallpaper_WallpaperAdapterAndroid, notifyChange)(JNIEnv *env, jclass c, jboolean live) { rec(env, "notifyChange", "Z", live); }

/* com.torbedor.shell.adapters.contacts.NewContactsAdapter */
#define NCA_FN(name) JNIEXPORT void JNICALL Java_com_torbedor_shell_adapters_contacts_NewContactsAdapter_##name
NCA_FN(onContactsLoaded)(JNIEnv *env, jclass c, jint t, jint kind, jint gen, jbyteArray data, jint q) { rec(env, "onContactsLoaded", "IIIBI", t, kind, gen, data, q); }
NCA_FN(onContactsChanged)(JNIEnv *env, jclass c, jint t, jint kind, jint gen, jbyteArray diff, jint q) { rec(env, "onContactsChanged", "IIIBI", t, kind, gen, diff, q); }
NCA_FN(onGroupsLoaded)(JNIEnv *env, jclass c, jint t, jint gen, jbyteArray data, jint q) { rec(env, "onGroupsLoaded", "IIBI", t, gen, data, q); }
NCA_FN(onGroupsChanged)(JNIEnv *env, jclass c, jint t, jint gen, jbyteArray diff, jint q) { rec(env, "onGroupsChanged", "IIBI", t, gen, diff, q); }
NCA_FN(onAccountsLoaded)(JNIEnv *env, jclass c, jint t, jbyteArray data) { rec(env, "onAccountsLoaded", "IB", t, data); }
NCA_FN(onResolvedNumbersChanged)(JNIEnv *env, jclass c, jint t, jlong id) { rec(env, "onResolvedNumbersChanged", "IJ", t, id); }
NCA_FN(onResolvedContactChanged)(JNIEnv *env, jclass c, jint t, jstring number, jlong id) { rec(env, "onResolvedContactChanged", "ISJ", t, number, id); }
NCA_FN(onContactLoaded)(JNIEnv *env, jclass c, jint t, jint token, jlong id, jbyteArray data) { rec(env, "onContactLoaded", "IIJB", t, token, id, data); }
NCA_FN(onContactOperationSuccessful)(JNIEnv *env, jclass c, jint t, jint op, jint token, jlong id) { rec(env, "onContactOperationSuccessful", "IIIJ", t, op, token, id); }
NCA_FN(onContactOperationFailed)(JNIEnv *env, jclass c, jint t, jint op, jint token, jlong id, jstring msg) { rec(env, "onContactOperationFailed", "IIIJS", t, op, token, id, msg); }
NCA_FN(onContactPickerResult)(JNIEnv *env, jclass c, jint token, jboolean ok, jlong id) { rec(env, "onContactPickerResult", "IZJ", token, ok, id); }
NCA_FN(onRingtoneSelectionResult)(JNIEnv *env, jclass c, jint t, jint token, jboolean ok, jstring uri) { rec(env, "onRingtoneSelectionResult", "IIZS", t, token, ok, uri); }
NCA_FN(onCreatedRawGroup)(JNIEnv *env, jclass c, jint t, jint token, jlong id, jint local, jstring title) { rec(env, "onCreatedRawGroup", "IIJIS", t, token, id, local, title); }
NCA_FN(onAggregationSuggestions)(JNIEnv *env, jclass c, jint t, jint token, jlong id, jlongArray ids) { rec(env, "onAggregationSuggestions", "IIJB", t, token, id, ids); }
NCA_FN(onGotUnknownNumber)(JNIEnv *env, jclass c, jint t, jstring number) { rec(env, "onGotUnknownNumber", "IS", t, number); }

/* com.torbedor.shell.adapters.telephony.OperatorAdapter */
FN(com_torbedor_shell_adapters_telephony_OperatorAdapter, onSimServiceStateChanged)(JNIEnv *env, jclass c, jint token, jint sim, jint state, jstring op) { rec(env, "onSimServiceStateChanged", "IIIS", token, sim, state, op); }
FN(com_torbedor_shell_adapters_telephony_OperatorAdapter, onSimCallStateChanged)(JNIEnv *env, jclass c, jint token, jint sim, jint state, jstring number) { rec(env, "onSimCallStateChanged", "IIIS", token, sim, state, number); }
FN(com_torbedor_shell_adapters_telephony_OperatorAdapter, onSimSignalStrengthChanged)(JNIEnv *env, jclass c, jint token, jint sim, jint asu) { rec(env, "onSimSignalStrengthChanged", "III", token, sim, asu); }
/* com.torbedor.shell.adapters.SpeechAdapter */
FN(com_torbedor_shell_adapters_SpeechAdapter, onRecognitionComplete)(JNIEnv *env, jclass c, jboolean success, jstring text) { rec(env, "onRecognitionComplete", "ZS", success, text); }
/* com.torbedor.shell.adapters.WeatherAdapterAndroid */
FN(com_torbedor_shell_adapters_WeatherAdapterAndroid, onCitySelected)(JNIEnv *env, jclass c, jint token, jint id, jstring name) { rec(env, "onCitySelected", "IIS", token, id, name); }
/* com.torbedor.shell.adapters.ImageAdapter, ShortcutAdapter */
FN(com_torbedor_shell_adapters_ImageAdapter, onImageSelected)(JNIEnv *env, jclass c, jint t, jboolean ok, jstring file) { rec(env, "onImageSelected", "IZS", t, ok, file); }
FN(com_torbedor_shell_adapters_ShortcutAdapter, onShortcutAdded)(JNIEnv *env, jclass c, jint t, jstring name, jstring intent, jstring iconUri, jobject icon, jboolean b) { rec(env, "onShortcutAdded", "ISSSOZ", t, name, intent, iconUri, icon, b); }
/* com.torbedor.shell.adapters.WirelessAdapter */
FN(com_torbedor_shell_adapters_WirelessAdapter, stateChanged)(JNIEnv *env, jclass c, jint peer, jint type, jint state) { rec(env, "stateChanged", "III", peer, type, state); }
