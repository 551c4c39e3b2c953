/*
 * Stand-in for the C web server that loads the engine: the JNI library "sambarje" that answers the
 * native methods of SambarAPI and SambarCScript which the engine calls. Each function hands its
 * arguments to the static Java method of the same name and signature on the stand-in server,
 * com.valvivan.standin.StandInServer, and returns its answer.
 */
#include <jni.h>

#define SERVER "com/valvivan/standin/StandInServer"
#define UNPACK(...) __VA_ARGS__

static jclass server;

static jmethodID method(JNIEnv *env, const char *name, const char *sig)
{
    if (server == NULL)
        server = (*env)->NewGlobalRef(env, (*env)->FindClass(env, SERVER));
    return (*env)->GetStaticMethodID(env, server, name, sig);
}

/* A native with a result of JNI type t, called through CallStatic<kind>Method. */
#define CALL(t, kind, cls, name, sig, params, ...) \
    JNIEXPORT t JNICALL Java_com_valvivan_javaeng_##cls##_##name(JNIEnv *env, jclass self, UNPACK params) \
    { jmethodID id = method(env, #name, sig); return (*env)->CallStatic##kind##Method(env, server, id, __VA_ARGS__); }

/* A native without a result. */
#define VOID(cls, name, sig, params, ...) \
    JNIEXPORT void JNICALL Java_com_valvivan_javaeng_##cls##_##name(JNIEnv *env, jclass self, UNPACK params) \
    { jmethodID id = method(env, #name, sig); (*env)->CallStaticVoidMethod(env, server, id, __VA_ARGS__); }

CALL(jlong, Long, SambarAPI, getJavaEngine, "(J)J", (jlong a), a)
CALL(jobject, Object, SambarAPI, getParent, "(J)Ljava/lang/Object;", (jlong a), a)
VOID(SambarAPI, log, "(JILjava/lang/String;)V", (jlong a, jint b, jobject c), a, b, c)
VOID(SambarAPI, logctx, "(JILjava/lang/String;)V", (jlong a, jint b, jobject c), a, b, c)
CALL(jint, Int, SambarAPI, putb, "(JI)I", (jlong a, jint b), a, b)
CALL(jint, Int, SambarAPI, puta, "(J[BII)I", (jlong a, jobject b, jint c, jint d), a, b, c, d)
CALL(jint, Int, SambarAPI, puts, "(JLjava/lang/String;)I", (jlong a, jobject b), a, b)
CALL(jint, Int, SambarAPI, flush, "(J)I", (jlong a), a)
VOID(SambarAPI, close, "(J)V", (jlong a), a)
CALL(jint, Int, SambarAPI, sendHttpHeaders, "(J)I", (jlong a), a)
CALL(jobject, Object, SambarAPI, forward, "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", (jobject a, jlong b, jobject c, jobject d, jobject e), a, b, c, d, e)
CALL(jobject, Object, SambarAPI, include, "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", (jobject a, jlong b, jobject c, jobject d, jobject e), a, b, c, d, e)
CALL(jobject, Object, SambarAPI, getMimeType, "(JLjava/lang/String;)Ljava/lang/String;", (jlong a, jobject b), a, b)
CALL(jobject, Object, SambarAPI, getInitParameter, "(JLjava/lang/String;)[B", (jlong a, jobject b), a, b)
CALL(jobject, Object, SambarAPI, getRealPath, "(JLjava/lang/String;)Ljava/lang/String;", (jlong a, jobject b), a, b)
CALL(jobject, Object, SambarAPI, getServerInfo, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getServletsPath, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getGenericServlet, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getClassPath, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getTmpPath, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getServletName, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getContent, "(J)[B", (jlong a), a)
CALL(jint, Int, SambarAPI, getContentLength, "(J)I", (jlong a), a)
CALL(jobject, Object, SambarAPI, getContentType, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getParameter, "(JLjava/lang/String;)[B", (jlong a, jobject b), a, b)
VOID(SambarAPI, setParameter, "(JLjava/lang/String;Ljava/lang/String;)V", (jlong a, jobject b, jobject c), a, b, c)
CALL(jint, Int, SambarAPI, getParameterCount, "(J)I", (jlong a), a)
CALL(jobject, Object, SambarAPI, getParameterName, "(JI)[B", (jlong a, jint b), a, b)
CALL(jobject, Object, SambarAPI, getParameterValue, "(JI)[B", (jlong a, jint b), a, b)
CALL(jobject, Object, SambarAPI, getProtocol, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getScheme, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getHostname, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getServerName, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jint, Int, SambarAPI, getServerPort, "(J)I", (jlong a), a)
CALL(jobject, Object, SambarAPI, getRemoteAddr, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getRemoteHost, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jint, Int, SambarAPI, isSecure, "(J)I", (jlong a), a)
CALL(jint, Int, SambarAPI, getRequestLevel, "(J)I", (jlong a), a)
CALL(jobject, Object, SambarAPI, getAuthType, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getAuthPass, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getHeader, "(JLjava/lang/String;)Ljava/lang/String;", (jlong a, jobject b), a, b)
CALL(jobject, Object, SambarAPI, getHeaderNames, "(J)[Ljava/lang/String;", (jlong a), a)
CALL(jint, Int, SambarAPI, wasHeaderSent, "(J)I", (jlong a), a)
CALL(jobject, Object, SambarAPI, getMethod, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getPathInfo, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getPathTranslated, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getQueryString, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getRemoteUser, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getRequestURI, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getRequestURL, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getServletPath, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jobject, Object, SambarAPI, getContextPath, "(J)Ljava/lang/String;", (jlong a), a)
CALL(jint, Int, SambarAPI, isSambarAdmin, "(J)I", (jlong a), a)
CALL(jint, Int, SambarAPI, isSambarUser, "(J)I", (jlong a), a)
CALL(jint, Int, SambarAPI, isFileStream, "(J)I", (jlong a), a)
CALL(jobject, Object, SambarAPI, envtProp, "(JLjava/lang/String;)Ljava/lang/String;", (jlong a, jobject b), a, b)
CALL(jint, Int, SambarAPI, canKeepAlive, "(J)I", (jlong a), a)
CALL(jint, Int, SambarAPI, getKeepAlive, "(J)I", (jlong a), a)
VOID(SambarAPI, setKeepAlive, "(JI)V", (jlong a, jint b), a, b)
CALL(jint, Int, SambarAPI, canChunk, "(J)I", (jlong a), a)
VOID(SambarAPI, setChunk, "(JI)V", (jlong a, jint b), a, b)
CALL(jint, Int, SambarAPI, canCompress, "(J)I", (jlong a), a)
VOID(SambarAPI, setCompress, "(JI)V", (jlong a, jint b), a, b)
VOID(SambarAPI, setStatus, "(JI)V", (jlong a, jint b), a, b)
VOID(SambarAPI, sendNotfound, "(J)V", (jlong a), a)
VOID(SambarAPI, sendError, "(JLjava/lang/String;)V", (jlong a, jobject b), a, b)
CALL(jobject, Object, SambarAPI, defaultEncoding, "(J)Ljava/lang/String;", (jlong a), a)
VOID(SambarCScript, logmsg, "(JILjava/lang/String;)V", (jlong a, jint b, jobject c), a, b, c)
VOID(SambarCScript, returnNULL, "(J)V", (jlong a), a)
VOID(SambarCScript, returnString, "(JLjava/lang/String;)V", (jlong a, jobject b), a, b)
VOID(SambarCScript, returnLong, "(JJ)V", (jlong a, jlong b), a, b)
VOID(SambarCScript, returnNumber, "(JD)V", (jlong a, jdouble b), a, b)
VOID(SambarCScript, returnBoolean, "(JZ)V", (jlong a, jboolean b), a, b)
VOID(SambarCScript, returnObject, "(JLjava/lang/Object;)V", (jlong a, jobject b), a, b)
VOID(SambarCScript, returnException, "(JLjava/lang/String;)V", (jlong a, jobject b), a, b)
