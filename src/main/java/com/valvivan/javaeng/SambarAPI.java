/*
 * Exposes the native functions of the sambarje library to Java as static methods, so Java code can
 * read the current request, write output, forward, include, log and handle login through the C
 * engine. Loading the class runs the static block that loads the library, and that has to happen
 * before any native method here is called. Every method except encrypt and decrypt takes the long
 * eng handle that identifies the native engine context. The forward, include, terminate, login,
 * masquerade and logout calls also take a request object.
 */
package com.valvivan.javaeng;

/**
 * Provides an interface to call functions in the javaeng library
 * which interfaces with the C portion of the SambarJavaEngine.
 */
public class SambarAPI {
    /**
     * FAIL is 0 and SUCCEED is 1, the same values SambarCScript uses for the int results of its
     * getProp and invoke methods.
     */
    public static final int FAIL = 0;
    public static final int SUCCEED = 1;

    // Log levels for use with the log functions
    public static final int LOG_FATAL = 10;
    /**
     * The levels rise in steps of ten from fatal to trace, so a larger number marks a less severe,
     * more detailed message.
     */
    public static final int LOG_ERROR = 20;
    public static final int LOG_WARN  = 30;
    public static final int LOG_INFO  = 40;
    public static final int LOG_TRACE = 50;

    // Public Constants
    public static final String SESSION_ID = "JAVAENGID";

    /**
     * Load the JNI library
     */
    static {
        // The static block runs once, when the JVM initializes the class, so the first use of any
        // member triggers the library load.
        System.out.println("Loading javaeng library");
        try {
            // System.loadLibrary maps the bare name to the platform's file name, such as
            // libsambarje.so or sambarje.dll, and searches java.library.path for it.
            System.loadLibrary("sambarje");
        } catch (Exception e) {
            // A caught exception is only printed, and class initialization carries on to the
            // closing message.
            e.printStackTrace();
        }
        System.out.println("Done loading javaeng library");
    }

    public static native long getJavaEngine(long eng);
    public static native Object getParent(long eng);
    public static native void log(long eng, int level, String message);
    public static native void logctx(long eng, int level, String message);
    public static native int putb(long eng, int c);
    public static native int puta(long eng, byte[] cp, int offset, int length);
    public static native int puts(long eng, String cp);
    public static native int flush(long eng);
    public static native void close(long eng);
    public static native int sendHttpHeaders(long eng);
    public static native String forward(Object req, long eng, String path, String method, String query);
    public static native String include(Object req, long eng, String path, String method, String query);
    public static native void terminate(Object req, long eng);
    public static native int login(Object req, long eng, String userName, String passWord);
    public static native int masquerade(Object req, long eng, String userName);
    public static native void logout(Object req, long eng);
    public static native String getMimeType(long eng, String fileOrExt);
    /**
     * Returns a byte array rather than a String, as getContent, getParameter, getParameterName and
     * getParameterValue also do, so the caller decodes the bytes itself.
     */
    public static native byte[] getInitParameter(long eng, String name);
    public static native String getRealPath(long eng, String path);
    public static native String getServerInfo(long eng);
    public static native String getServletsPath(long eng);
    public static native String getGenericServlet(long eng);
    public static native String getClassPath(long eng);
    public static native String getConfigPath(long eng);
    public static native String getTmpPath(long eng);
    public static native String getServletName(long eng);
    public static native byte[] getContent(long eng);
    public static native int getContentLength(long eng);
    public static native String getContentType(long eng);
    public static native byte[] getParameter(long eng, String key);
    public static native void setParameter(long eng, String key, String val);
    /**
     * The which argument of the two calls below picks a parameter by position, and this count
     * bounds that position.
     */
    public static native int getParameterCount(long eng);
    public static native byte[] getParameterName(long eng, int which);
    public static native byte[] getParameterValue(long eng, int which);
    public static native String getProtocol(long eng);
    public static native String getScheme(long eng);
    public static native String getHostname(long eng);
    public static native String getServerName(long eng);
    public static native int getServerPort(long eng);
    public static native String getRemoteAddr(long eng);
    public static native String getRemoteHost(long eng);
    /**
     * Flags such as isSecure, wasHeaderSent, isSambarAdmin and the can queries come back as int
     * rather than boolean, so callers test the number.
     */
    public static native int isSecure(long eng);
    public static native int getRequestLevel(long eng);
    public static native String getAuthType(long eng);
    public static native String getAuthPass(long eng);
    public static native String getHeader(long eng, String name);
    public static native String[] getHeaderNames(long eng);
    public static native int wasHeaderSent(long eng);
    public static native String getMethod(long eng);
    public static native String getPathInfo(long eng);
    public static native String getPathTranslated(long eng);
    public static native String getQueryString(long eng);
    public static native String getRemoteUser(long eng);
    public static native String getRequestURI(long eng);
    public static native String getRequestURL(long eng);
    public static native String getServletPath(long eng);
    public static native String getContextPath(long eng);
    public static native int isSambarAdmin(long eng);
    public static native int isSambarUser(long eng);
    public static native int isFileStream(long eng);
    public static native String tmpDirectory(long eng);
    public static native String envtProp(long eng, String key);
    public static native int canKeepAlive(long eng);
    public static native int getKeepAlive(long eng);
    /**
     * The set calls take an int switch rather than a boolean, matching the int that the can and
     * get queries return.
     */
    public static native void setKeepAlive(long eng, int on);
    public static native int canChunk(long eng);
    public static native void setChunk(long eng, int on);
    public static native int canCompress(long eng);
    public static native void setCompress(long eng, int on);
    public static native void setStatus(long eng, int code);
    public static native void sendNotfound(long eng);
    public static native void sendError(long eng, String message);
    /**
     * encrypt and decrypt are the only methods that need no engine handle.
     */
    public static native String encrypt(String message);
    public static native String decrypt(String message);
    public static native String defaultEncoding(long eng);

}
