/*
 * Stand-in for the C web server that loads the engine, which can't be had here. It listens for
 * HTTP on loopback, calls SambarHandler.init at start, SambarHandler.handler once a request,
 * SambarHandler.reload and SambarHandler.exit when asked, drives SambarCScript for a script, and
 * answers the native methods of SambarAPI and SambarCScript: the JNI library built from
 * stubs/sambarje.c hands each of them to the static method of the same name below.
 */
package com.valvivan.standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.valvivan.javaeng.SambarCScript;
import com.valvivan.javaeng.SambarHandler;

public class StandInServer {

    static final String JSP_SERVLET = "org.apache.jasper.servlet.JspServlet";

    /** Engine, request and script-call handles, as the natives are given them. */
    private static final Map<Long, Object> handles = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);
    /** Objects a script may name as $1, $2, ... */
    private static final List<Object> scriptObjects = new ArrayList<>();

    final long engine = nextHandle.getAndIncrement();
    final File docRoot;
    private final Properties settings;
    private ServerSocket listener;

    /**
     * Settings: servletsPath, genericServlet, tmpPath, defaultEncoding and init.NAME for the
     * engine's init parameters; what settings lacks is read from the -D property of that name.
     */
    public StandInServer(File docRoot, Properties settings) throws IOException {
        this.docRoot = docRoot.getCanonicalFile();
        this.settings = settings;
    }

    String setting(String key, String fallback) {
        return settings.getProperty(key, System.getProperty(key, fallback));
    }

    /** Starts the engine, then listens on the loopback port (0 picks a free one). */
    public void start(int port) throws IOException {
        handles.put(engine, this);
        if (SambarHandler.init(engine) == 0)
            throw new IllegalStateException("SambarHandler.init failed; see the log above");
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void reload() {
        SambarHandler.reload(engine);
    }

    public void stop() throws IOException {
        listener.close();
        SambarHandler.exit(engine);
        handles.remove(engine);
    }

    private void serve(Socket socket) {
        try (socket) {
            Request req = Request.read(this, socket);
            if (req != null) {
                if (req.servletName == null)
                    notFound(req.resp);
                else
                    run(req);
                req.resp.out.flush();
            }
        } catch (IOException e) {
            System.err.println("stand-in: " + e);
        }
    }

    /** Calls the engine for this request; the answer tells whether it succeeded. */
    static boolean run(Request req) {
        req.handle = nextHandle.getAndIncrement();
        handles.put(req.handle, req);
        try {
            return SambarHandler.handler(req.handle) == 1;
        } finally {
            handles.remove(req.handle);
        }
    }

    static void notFound(Response resp) {
        page(resp, "404 Not Found", "The requested URL was not found on this server.");
    }

    static void page(Response resp, String status, String body) {
        resp.headerSent = true;
        try {
            resp.out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html\r\nConnection: close\r\n\r\n"
                    + "<HTML><HEAD><TITLE>" + status + "</TITLE></HEAD><BODY><H1>" + status + "</H1>\n"
                    + body + "\n</BODY></HTML>\n").getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            System.err.println("stand-in: " + e);
        }
    }

    private static Request req(long eng) {
        return (Request) handles.get(eng);
    }

    private static StandInServer server(long eng) {
        Object o = handles.get(eng);
        return o instanceof Request ? ((Request) o).server : (StandInServer) o;
    }

    private static byte[] bytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static int write(long eng, byte[] b, int off, int len) {
        Response resp = req(eng).resp;
        if (resp.closed)
            return 0;
        try {
            resp.out.write(b, off, len);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    // SambarAPI natives: engine level

    public static long getJavaEngine(long eng) {
        return server(eng).engine;
    }

    public static void log(long eng, int level, String message) {
        System.err.println("[" + level + "] " + message);
    }

    public static void logctx(long eng, int level, String message) {
        log(eng, level, message);
    }

    public static String getServletsPath(long eng) {
        return server(eng).setting("servletsPath", "");
    }

    public static String getClassPath(long eng) {
        return System.getProperty("java.class.path");
    }

    public static String getTmpPath(long eng) {
        return server(eng).setting("tmpPath", System.getProperty("java.io.tmpdir"));
    }

    public static String getGenericServlet(long eng) {
        return server(eng).setting("genericServlet", null);
    }

    public static String getServerInfo(long eng) {
        return "StandInServer/1.0";
    }

    public static byte[] getInitParameter(long eng, String name) {
        String value = server(eng).setting("init." + name, null);
        return value == null ? null : value.getBytes();
    }

    public static String defaultEncoding(long eng) {
        return server(eng).setting("defaultEncoding", null);
    }

    public static String getRealPath(long eng, String path) {
        return server(eng).docRoot.getPath() + (path.startsWith("/") ? "" : "/") + path;
    }

    public static String getMimeType(long eng, String fileOrExt) {
        return URLConnection.getFileNameMap().getContentTypeFor(fileOrExt.contains(".") ? fileOrExt : "x." + fileOrExt);
    }

    // SambarAPI natives: the request

    public static Object getParent(long eng) {
        return req(eng).parentConnection;
    }

    public static int getRequestLevel(long eng) {
        return req(eng).level;
    }

    public static String getServletName(long eng) {
        return req(eng).servletName;
    }

    public static String getServletPath(long eng) {
        return req(eng).servletPath;
    }

    public static String getPathInfo(long eng) {
        return req(eng).pathInfo;
    }

    public static String getPathTranslated(long eng) {
        String pathInfo = req(eng).pathInfo;
        return pathInfo == null ? null : getRealPath(eng, pathInfo);
    }

    public static String getContextPath(long eng) {
        return "";
    }

    public static String getMethod(long eng) {
        return req(eng).method;
    }

    public static String getProtocol(long eng) {
        return req(eng).protocol;
    }

    public static String getRequestURI(long eng) {
        return req(eng).uri;
    }

    public static String getRequestURL(long eng) {
        return getScheme(eng) + "://" + getHostname(eng) + req(eng).uri;
    }

    public static String getQueryString(long eng) {
        return req(eng).query;
    }

    public static String getScheme(long eng) {
        return "http";
    }

    public static int isSecure(long eng) {
        return 0;
    }

    /** The CGI host: the Host header, or the server's own address and port. */
    public static String getHostname(long eng) {
        String host = getHeader(eng, "Host");
        return host != null ? host : req(eng).localAddr + ":" + req(eng).localPort;
    }

    public static String getServerName(long eng) {
        String host = getHostname(eng);
        return host.startsWith("[") ? host.substring(0, host.indexOf(']') + 1) : host.split(":")[0];
    }

    public static int getServerPort(long eng) {
        return req(eng).localPort;
    }

    public static String getRemoteAddr(long eng) {
        return req(eng).remote.getHostAddress();
    }

    public static String getRemoteHost(long eng) {
        return req(eng).remote.getHostName();
    }

    public static String getHeader(long eng, String name) {
        return req(eng).header(name);
    }

    public static String[] getHeaderNames(long eng) {
        return req(eng).headers.stream().map(h -> h[0]).distinct().toArray(String[]::new);
    }

    public static byte[] getContent(long eng) {
        return req(eng).body;
    }

    public static int getContentLength(long eng) {
        byte[] body = req(eng).body;
        return body == null ? 0 : body.length;
    }

    public static String getContentType(long eng) {
        return getHeader(eng, "Content-Type");
    }

    public static int getParameterCount(long eng) {
        return req(eng).params.size();
    }

    public static byte[] getParameterName(long eng, int which) {
        return bytes(req(eng).params.get(which - 1)[0]);
    }

    public static byte[] getParameterValue(long eng, int which) {
        return bytes(req(eng).params.get(which - 1)[1]);
    }

    public static byte[] getParameter(long eng, String key) {
        for (String[] param : req(eng).params)
            if (param[0].equals(key))
                return bytes(param[1]);
        return null;
    }

    /** Replaces every value of key; a null value removes it. */
    public static void setParameter(long eng, String key, String val) {
        List<String[]> params = req(eng).params;
        params.removeIf(p -> p[0].equals(key));
        if (val != null)
            params.add(new String[] {key, val});
    }

    /** The request's server variables, by CGI name. */
    public static String envtProp(long eng, String key) {
        switch (key) {
            case "REQUEST_METHOD": return getMethod(eng);
            case "QUERY_STRING": return getQueryString(eng);
            case "REQUEST_URI": return getRequestURI(eng);
            case "SCRIPT_NAME": return getServletPath(eng);
            case "PATH_INFO": return getPathInfo(eng);
            case "PATH_TRANSLATED": return getPathTranslated(eng);
            case "SERVER_PROTOCOL": return getProtocol(eng);
            case "SERVER_NAME": return getServerName(eng);
            case "SERVER_PORT": return String.valueOf(getServerPort(eng));
            case "SERVER_SOFTWARE": return getServerInfo(eng);
            case "REMOTE_ADDR": return getRemoteAddr(eng);
            case "REMOTE_HOST": return getRemoteHost(eng);
            case "CONTENT_TYPE": return getContentType(eng);
            case "CONTENT_LENGTH": return String.valueOf(getContentLength(eng));
            default: return key.startsWith("HTTP_") ? getHeader(eng, key) : null;
        }
    }

    // Nobody signs in to the stand-in.

    public static String getRemoteUser(long eng) {
        return null;
    }

    public static String getAuthType(long eng) {
        return null;
    }

    public static String getAuthPass(long eng) {
        return null;
    }

    public static int isSambarAdmin(long eng) {
        return 0;
    }

    public static int isSambarUser(long eng) {
        return 0;
    }

    public static int isFileStream(long eng) {
        return 0;
    }

    // SambarAPI natives: the response

    public static int putb(long eng, int c) {
        return write(eng, new byte[] {(byte) c}, 0, 1);
    }

    public static int puta(long eng, byte[] cp, int offset, int length) {
        return write(eng, cp, offset, length);
    }

    public static int puts(long eng, String cp) {
        byte[] b = bytes(cp);
        return write(eng, b, 0, b.length);
    }

    public static int flush(long eng) {
        try {
            req(eng).resp.out.flush();
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    public static void close(long eng) {
        flush(eng);
        req(eng).resp.closed = true;
    }

    public static int sendHttpHeaders(long eng) {
        req(eng).resp.headerSent = true;
        return 1;
    }

    public static int wasHeaderSent(long eng) {
        return req(eng).resp.headerSent ? 1 : 0;
    }

    /** The engine writes its own status line. */
    public static void setStatus(long eng, int code) {
    }

    public static void sendNotfound(long eng) {
        notFound(req(eng).resp);
    }

    public static void sendError(long eng, String message) {
        page(req(eng).resp, "500 Internal Server Error", "<PRE>" + message + "</PRE>");
    }

    // The stand-in closes each connection after its response: no keep-alive, chunking or gzip.

    public static int canKeepAlive(long eng) {
        return 0;
    }

    public static int getKeepAlive(long eng) {
        return 0;
    }

    public static void setKeepAlive(long eng, int on) {
    }

    public static int canChunk(long eng) {
        return 0;
    }

    public static void setChunk(long eng, int on) {
    }

    public static int canCompress(long eng) {
        return 0;
    }

    public static void setCompress(long eng, int on) {
    }

    // SambarAPI natives: RequestDispatcher sub-requests

    public static String forward(Object req, long eng, String name, String path, String query) {
        return subRequest(req, eng, name, path, query);
    }

    public static String include(Object req, long eng, String name, String path, String query) {
        return subRequest(req, eng, name, path, query);
    }

    /** Runs a servlet, named or found by the URL rule, on the same client output. */
    private static String subRequest(Object conn, long eng, String name, String path, String query) {
        Request sub = req(eng).sub(conn, name, path, query);
        if (sub.servletName == null)
            return "no servlet for " + path;
        return run(sub) ? null : "servlet " + sub.servletName + " failed";
    }

    // SambarCScript natives: a script call's result is kept under its handle.

    public static void logmsg(long eng, int level, String message) {
        log(eng, level, message);
    }

    public static void returnNULL(long eng) {
        handles.put(eng, "null");
    }

    public static void returnString(long eng, String s) {
        handles.put(eng, "string: " + s);
    }

    public static void returnLong(long eng, long n) {
        handles.put(eng, "long: " + n);
    }

    public static void returnNumber(long eng, double n) {
        handles.put(eng, "number: " + n);
    }

    public static void returnBoolean(long eng, boolean b) {
        handles.put(eng, "boolean: " + b);
    }

    public static void returnObject(long eng, Object o) {
        handles.put(eng, "object " + keep(o));
    }

    public static void returnException(long eng, String s) {
        handles.put(eng, "exception: " + s);
    }

    private static String keep(Object o) {
        scriptObjects.add(o);
        return "$" + scriptObjects.size() + " = " + o;
    }

    /**
     * One script call a line, as the server's scripts make them:
     * "create CLASS [ARG...]", "invoke $N METHOD [ARG...]" or "get $N PROPERTY". An argument $N
     * is a kept object, a number is a Long or Double, anything else a string, handed on as bytes.
     */
    public static String script(String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length < 2)
            return "usage: create CLASS [ARG...] | invoke $N METHOD [ARG...] | get $N PROPERTY";
        long eng = nextHandle.getAndIncrement();
        try {
            int first = words[0].equals("create") ? 2 : 3;
            Object[] args = null;
            if (words.length > first) {
                args = new Object[words.length - first];
                for (int i = 0; i < args.length; i++)
                    args[i] = argument(words[first + i]);
            }
            switch (words[0]) {
                case "create":
                    Object made = SambarCScript.create(words[1], args, eng);
                    if (made != null)
                        handles.put(eng, "object " + keep(made));
                    break;
                case "invoke":
                    SambarCScript.invoke(argument(words[1]), words[2], args, eng);
                    break;
                case "get":
                    SambarCScript.getProp(argument(words[1]), words[2], eng);
                    break;
                default:
                    return "unknown call: " + words[0];
            }
            Object result = handles.get(eng);
            return result == null ? "no result" : (String) result;
        } catch (RuntimeException e) {
            return "error: " + e;
        } finally {
            handles.remove(eng);
        }
    }

    private static Object argument(String word) {
        if (word.matches("\\$\\d+"))
            return scriptObjects.get(Integer.parseInt(word.substring(1)) - 1);
        if (word.matches("-?\\d+"))
            return Long.valueOf(word);
        if (word.matches("-?\\d*\\.\\d+"))
            return Double.valueOf(word);
        return bytes(word);
    }

    /**
     * PORT DOCROOT [SETTINGS]: serves the web app at DOCROOT; a line "reload" on standard input
     * reloads its classes, "exit" (or the end of the process) stops the engine.
     * --script: runs the script calls read from standard input.
     */
    public static void main(String[] args) throws Exception {
        System.loadLibrary("sambarje");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        if (args.length == 1 && args[0].equals("--script")) {
            while ((line = in.readLine()) != null)
                if (line.trim().length() > 0)
                    System.out.println(script(line));
            return;
        }
        if (args.length < 2) {
            System.err.println("usage: StandInServer PORT DOCROOT [SETTINGS] | StandInServer --script");
            System.exit(2);
        }
        Properties settings = new Properties();
        if (args.length > 2) {
            try (InputStream file = new FileInputStream(args[2])) {
                settings.load(file);
            }
        }
        StandInServer server = new StandInServer(new File(args[1]), settings);
        try {
            server.start(Integer.parseInt(args[0]));
        } catch (IllegalStateException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (IOException e) {
                System.err.println("stand-in: " + e);
            }
        }));
        System.out.println("Serving " + server.docRoot + " on http://127.0.0.1:" + server.getPort() + "/");
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("reload"))
                server.reload();
            else if (line.trim().equals("exit"))
                System.exit(0);
        }
        Thread.currentThread().join();
    }

    /** The client output of a request and its sub-requests. */
    static class Response {
        final OutputStream out;
        boolean headerSent;
        boolean closed;

        Response(OutputStream out) {
            this.out = out;
        }
    }

    /** One request, read from the client or made for a forward or include. */
    static class Request {
        StandInServer server;
        long handle;
        int level = 1;
        Object parentConnection;
        String method, uri, query, protocol;
        String servletName, servletPath, pathInfo;
        List<String[]> headers = new ArrayList<>();
        List<String[]> params = new ArrayList<>();
        byte[] body;
        InetAddress remote;
        String localAddr;
        int localPort;
        Response resp;

        static Request read(StandInServer server, Socket socket) throws IOException {
            InputStream in = socket.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length < 3)
                return null;
            Request req = new Request();
            req.server = server;
            req.method = requestLine[0];
            req.protocol = requestLine[2];
            req.remote = socket.getInetAddress();
            req.localAddr = socket.getLocalAddress().getHostAddress();
            req.localPort = socket.getLocalPort();
            req.resp = new Response(socket.getOutputStream());
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    req.headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
            }
            String length = req.header("Content-Length");
            if (length != null)
                req.body = in.readNBytes(Integer.parseInt(length));
            req.route(requestLine[1], null);
            String type = req.header("Content-Type");
            if (req.body != null && type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
                addParams(req.params, new String(req.body, StandardCharsets.ISO_8859_1));
            return req;
        }

        /** By name, case-insensitively, or by CGI name such as HTTP_COOKIE. */
        String header(String name) {
            String wanted = name.toUpperCase().replace('-', '_');
            for (String[] header : headers) {
                String key = header[0].toUpperCase().replace('-', '_');
                if (key.equals(wanted) || ("HTTP_" + key).equals(wanted))
                    return header[1];
            }
            return null;
        }

        /**
         * The URL rule: /servlet/NAME[/MORE] names servlet NAME with path info /MORE, a path
         * ending in .jsp goes to the JSP servlet; anything else has no servlet.
         */
        void route(String target, String name) {
            int q = target == null ? -1 : target.indexOf('?');
            uri = q < 0 ? target : target.substring(0, q);
            if (q >= 0)
                query = target.substring(q + 1);
            if (query != null)
                addParams(params, query);
            if (name != null) {
                servletName = name;
                servletPath = "/servlet/" + name;
            } else if (uri != null && uri.startsWith("/servlet/") && uri.length() > 9) {
                String rest = uri.substring(9);
                int slash = rest.indexOf('/');
                servletName = slash < 0 ? rest : rest.substring(0, slash);
                servletPath = "/servlet/" + servletName;
                pathInfo = slash < 0 ? null : rest.substring(slash);
            } else if (uri != null && uri.endsWith(".jsp")) {
                servletName = JSP_SERVLET;
                servletPath = uri;
            }
        }

        /** A forward or include: one level down, on the same client output and data. */
        Request sub(Object connection, String name, String path, String subQuery) {
            Request sub = new Request();
            sub.server = server;
            sub.level = level + 1;
            sub.parentConnection = connection;
            sub.method = method;
            sub.protocol = protocol;
            sub.headers = headers;
            sub.body = body;
            sub.remote = remote;
            sub.localAddr = localAddr;
            sub.localPort = localPort;
            sub.resp = resp;
            sub.route(path == null ? uri : path, name);
            if (subQuery != null) {
                sub.query = subQuery;
                addParams(sub.params, subQuery);
            }
            sub.params.addAll(params);
            return sub;
        }

        private static void addParams(List<String[]> params, String encoded) {
            for (String pair : encoded.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                params.add(new String[] {decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1))});
            }
        }

        /** %XX and + decoded to the bytes they stand for, kept one char a byte. */
        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.ISO_8859_1);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n')
                if (c != '\r')
                    line.write(c);
            return line.toString(StandardCharsets.ISO_8859_1);
        }
    }
}
