/*
 * Stands in for the host web server's native side: the JNI library "nshost" with the natives of
 * NSServletSession and CWebAppSupport that the engine calls. Each one forwards to the static Java
 * method of the same name on standin.host.Host (NSServletSession; the handle from _d_ptr goes
 * first) or standin.host.WebApps.
 */
#include <jni.h>

static jclass hostC, appsC;
static jfieldID ptrF;

static jclass cls(JNIEnv *e, jclass *c, const char *name) {
    if (!*c) {
        jclass l = (*e)->FindClass(e, name);
        if (l) { *c = (*e)->NewGlobalRef(e, l); (*e)->DeleteLocalRef(e, l); }
    }
    return *c;
}

static jlong ptr(JNIEnv *e, jobject o) {
    if (!ptrF) ptrF = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "_d_ptr", "J");
    return ptrF ? (*e)->GetLongField(e, o, ptrF) : 0;
}

#define X(...) __VA_ARGS__
#define RET_Object return (void *)
#define RET_Boolean return
#define RET_Int return
#define RET_Void
#define Z_Object 0
#define Z_Boolean 0
#define Z_Int 0
#define Z_Void
#define FWD(R, Call, Fn, C, CN, N, Sig, Self, P, ...) \
JNIEXPORT R JNICALL Fn(JNIEnv *e, Self X P) { \
    static jmethodID mid; jclass kl = cls(e, &C, CN); \
    if (kl && !mid) mid = (*e)->GetStaticMethodID(e, kl, N, Sig); \
    if (!mid) return Z_##Call; \
    RET_##Call (*e)->CallStatic##Call##Method(e, kl, mid, __VA_ARGS__); }
#define NS_(R, Call, Fn, N, Sig, P, ...) FWD(R, Call, Java_com_meltatra_server_http_servlet_NSServletSession_##Fn, \
    hostC, "standin/host/Host", N, "(J" Sig, jobject o, P, ptr(e, o), ##__VA_ARGS__)
#define NS(R, Call, N, Sig, P, ...) NS_(R, Call, N, #N, Sig, P, ##__VA_ARGS__)
#define NSO(R, Call, N, Sig, P, ...) NS_(R, Call, ostream_1##N, "ostream_" #N, Sig, P, ##__VA_ARGS__)
#define WA(R, Call, N, Sig, P, ...) FWD(R, Call, Java_com_meltatra_server_http_servlet_CWebAppSupport_##N, \
    appsC, "standin/host/WebApps", #N, "(J" Sig, jclass k, (, jlong p X P), p, ##__VA_ARGS__)

#define S "Ljava/lang/String;"
#define SA "[" S
#define BA "[B"
#define S1 (, jstring a)
#define S2 (, jstring a, jstring b)
#define BUF (, jbyteArray d, jint off, jint len)

NS(jboolean, Boolean, Authorize, S S S ")Z", (, jstring a, jstring b, jstring c), a, b, c)
NS(void, Void, addHeaderPrivate, S S ")V", S2, a, b)
NS(void, Void, addHeaderPrivateBytes, S BA ")V", (, jstring a, jbyteArray b), a, b)
NS(jobjectArray, Object, getAllHeaderNames, ")" SA, ())
NS(jobjectArray, Object, getAllParameterNames, ")" SA, ())
NS(jstring, Object, getAuthType, ")" S, ())
NS(jint, Int, getContentLength, ")I", ())
NS(jstring, Object, getContentType, ")" S, ())
NS(jstring, Object, getErrorMessage, ")" S, ())
NS(jstring, Object, getHeader, S ")" S, S1, a)
NS(jstring, Object, getMethodName, ")" S, ())
NS(jstring, Object, getParameter, S ")" S, S1, a)
NS(jobjectArray, Object, getParameterByteValues, S ")[" BA, S1, a)
NS(jbyteArray, Object, getParameterBytes, S ")" BA, S1, a)
NS(jobjectArray, Object, getParameterValues, S ")" SA, S1, a)
NS(jstring, Object, getPathInfo, ")" S, ())
NS(jstring, Object, getProtocol, ")" S, ())
NS(jstring, Object, getQueryString, ")" S, ())
NS(jstring, Object, getRealPath, S ")" S, S1, a)
NS(jstring, Object, getRemoteAddr, ")" S, ())
NS(jstring, Object, getRemoteHost, ")" S, ())
NS(jstring, Object, getRemoteUser, ")" S, ())
NS(jstring, Object, getRequestCharacterEncoding, ")" S, ())
NS(jstring, Object, getRequestPath, ")" S, ())
NS(jstring, Object, getRequestURI, ")" S, ())
NS(jstring, Object, getRequestVariable, S ")" S, S1, a)
NS(jstring, Object, getSSIServletCode, ")" S, ())
NS(jstring, Object, getSSIServletCodebase, ")" S, ())
NS(jobjectArray, Object, getSSIServletInitParams, ")" SA, ())
NS(jstring, Object, getSSIServletName, ")" S, ())
NS(jstring, Object, getServerNamePrivate, ")" S, ())
NS(jint, Int, getServerPort, ")I", ())
NS(jstring, Object, getServletPath, ")" S, ())
NS(jboolean, Boolean, internalRedirect, S "Z)Z", (, jstring a, jboolean z), a, z)
NS(jboolean, Boolean, isAuthRequired, S S ")Z", S2, a, b)
NS(jboolean, Boolean, isSSIRequest, ")Z", ())
NS(jboolean, Boolean, isSecure, ")Z", ())
NS(jboolean, Boolean, isUserInRole, S "I" S S ")Z", (, jstring a, jint n, jstring b, jstring c), a, n, b, c)
NSO(void, Void, flush, ")V", ())
NSO(void, Void, reset, ")V", ())
NSO(jboolean, Boolean, wasFlushed, ")Z", ())
NS(jint, Int, read, BA "II)I", BUF, d, off, len)
NS(jint, Int, readByte, ")I", ())
NS(void, Void, setHeaderPrivate, S S ")V", S2, a, b)
NS(void, Void, setHeaderPrivateBytes, S BA ")V", (, jstring a, jbyteArray b), a, b)
NS(void, Void, setRequestVariable, S S ")V", S2, a, b)
NS(void, Void, setStatusPrivate, "I" S BA ")V", (, jint n, jstring a, jbyteArray d), n, a, d)
NS(jboolean, Boolean, writeBytePrivate, "B)Z", (, jbyte b), b)
NS(jint, Int, writePrivate, BA "II)I", BUF, d, off, len)

WA(jboolean, Boolean, Authenticate, S S S ")Z", (, jstring a, jstring b, jstring c), a, b, c)
WA(jint, Int, applyConfig, ")I", ())
WA(jboolean, Boolean, addErrorPage, S "I" S ")Z", (, jstring a, jint n, jstring b), a, n, b)
WA(jboolean, Boolean, addIndexFileList, S S ")Z", S2, a, b)
WA(jboolean, Boolean, addMimeMap, S S S ")Z", (, jstring a, jstring b, jstring c), a, b, c)
WA(jboolean, Boolean, addServletMap, S S S ")Z", (, jstring a, jstring b, jstring c), a, b, c)
WA(jboolean, Boolean, addWebAppObject, S S "Ljava/lang/Object;)Z", (, jstring a, jstring b, jobject c), a, b, c)
WA(jint, Int, configWebAppAcl, S S S S S S S ")I",
   (, jstring a, jstring b, jstring c, jstring d, jstring f, jstring g, jstring h), a, b, c, d, f, g, h)
WA(jint, Int, configWebAppAuthentication, S S S S ")I", (, jstring a, jstring b, jstring c, jstring d), a, b, c, d)
WA(jstring, Object, getDocRoot, ")" S, ())
WA(jstring, Object, getMimeType, S ")" S, S1, a)
WA(jboolean, Boolean, removeWebAppObject, S ")Z", S1, a)
