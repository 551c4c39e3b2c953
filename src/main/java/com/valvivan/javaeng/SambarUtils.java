package com.valvivan.javaeng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.Cookie;

/**
 * Text helpers shared by the handler and the connection: HTML escaping, cookie headers, relative
 * paths and the charset of a content type.
 */
class SambarUtils {

    /**
     * Replaces the markup characters, so the text shows as it is inside an HTML page.
     */
    public static String escapeHTML(String text) {
        return SambarConnection.escapeHtml(text);
    }

    /**
     * Parses the value of a Cookie request header, e.g. "a=1; JAVAENGID=x". Quotes around a value
     * are dropped, and a pair that is no valid cookie ($Version, Path, ...) is skipped. No header
     * gives null.
     */
    public static Cookie[] parseCookies(String header) {
        if (header == null)
            return null;
        Vector cookies = new Vector();
        StringTokenizer st = new StringTokenizer(header, ";,");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            String name = pair.substring(0, Math.max(eq, 0)).trim();
            // $Version, $Path and $Domain belong to the cookie before them
            if (eq < 0 || name.startsWith("$"))
                continue;
            String value = pair.substring(eq + 1).trim();
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);
            try {
                cookies.addElement(new Cookie(name, value));
            } catch (IllegalArgumentException e) {
                // reserved or malformed name
            }
        }
        Cookie[] result = new Cookie[cookies.size()];
        cookies.copyInto(result);
        return result;
    }

    /**
     * Resolves relative against the folder of base, e.g. ("/a/b", "../c?x=1") gives "/c?x=1".
     * Returns null where the result would climb above the root.
     */
    public static String catPath(String base, String relative) {
        String query = "";
        int q = relative.indexOf('?');
        if (q >= 0) {
            query = relative.substring(q);
            relative = relative.substring(0, q);
        }
        String path = base.substring(0, base.lastIndexOf('/') + 1) + relative;
        Vector segments = new Vector();
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            String segment = st.nextToken();
            if (segment.equals("..")) {
                if (segments.isEmpty())
                    return null;
                segments.removeElementAt(segments.size() - 1);
            } else if (!segment.equals(".")) {
                segments.addElement(segment);
            }
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < segments.size(); i++)
            buf.append('/').append(segments.elementAt(i));
        if (buf.length() == 0 || path.endsWith("/") || path.endsWith("/.") || path.endsWith("/.."))
            buf.append('/');
        return buf.toString() + query;
    }

    /**
     * Returns the charset parameter of a content type, e.g. "text/html; charset=UTF-8" gives
     * "UTF-8", or null when there is none.
     */
    public static String parseCharacterEncoding(String contentType) {
        if (contentType == null)
            return null;
        int start = contentType.toLowerCase().indexOf("charset=");
        if (start < 0)
            return null;
        String charset = contentType.substring(start + 8);
        int end = charset.indexOf(';');
        if (end >= 0)
            charset = charset.substring(0, end);
        charset = charset.trim();
        if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\""))
            charset = charset.substring(1, charset.length() - 1);
        return charset.length() > 0 ? charset : null;
    }

    /**
     * Formats a cookie as the value of a Set-Cookie header, with Path, Domain, expiry and Secure
     * where they are set. A max age of 0 gives an expiry in the past, which deletes the cookie.
     */
    public static String encodeCookie(Cookie cookie) {
        StringBuffer buf = new StringBuffer();
        buf.append(cookie.getName()).append('=');
        if (cookie.getValue() != null)
            buf.append(cookie.getValue());
        if (cookie.getPath() != null)
            buf.append("; Path=").append(cookie.getPath());
        if (cookie.getDomain() != null)
            buf.append("; Domain=").append(cookie.getDomain());
        if (cookie.getMaxAge() >= 0) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            long expires = cookie.getMaxAge() == 0 ? 0 : System.currentTimeMillis() + cookie.getMaxAge() * 1000L;
            buf.append("; Expires=").append(format.format(new Date(expires)));
        }
        if (cookie.getSecure())
            buf.append("; Secure");
        return buf.toString();
    }
}
