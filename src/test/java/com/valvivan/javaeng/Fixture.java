package com.valvivan.javaeng;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.tools.ToolProvider;

import com.valvivan.standin.StandInServer;

/** Starts the stand-in server on a web app and talks HTTP to it, as a client would. */
class Fixture {

    static StandInServer start(File docRoot, Properties settings) throws IOException {
        StandInServer server = new StandInServer(docRoot, settings);
        server.start(0);
        return server;
    }

    /** Sends a whole request and returns the whole response, one char a byte. */
    static String send(StandInServer server, String request) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    static String get(StandInServer server, String target, String... headers) throws IOException {
        return send(server, "GET " + target + " HTTP/1.1\r\nHost: localhost\r\n" + String.join("", headers) + "\r\n");
    }

    static String post(StandInServer server, String target, String type, String body) throws IOException {
        return send(server, "POST " + target + " HTTP/1.1\r\nHost: localhost\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
    }

    /** Compiles one class of source into dir, against the test class path. */
    static void compile(File dir, String className, String source) throws IOException {
        File src = Files.createTempDirectory("src").resolve(className + ".java").toFile();
        Files.write(src.toPath(), source.getBytes(StandardCharsets.UTF_8));
        dir.mkdirs();
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", dir.getPath(), src.getPath());
        if (rc != 0)
            throw new IllegalStateException("javac failed for " + className);
    }

    /** A servlet class whose GET answers text. */
    static String servlet(String className, String text) {
        return "public class " + className + " extends javax.servlet.http.HttpServlet {"
                + " protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r)"
                + " throws java.io.IOException { r.getWriter().print(\"" + text + "\" + getClass().getClassLoader().hashCode()); } }";
    }

    /** A copy of the test web app in a new folder. */
    static File testApp() throws IOException {
        File root = Files.createTempDirectory("webapp").toFile();
        File webInf = new File(root, "WEB-INF");
        webInf.mkdirs();
        Files.copy(new File("src/test/webapp/WEB-INF/web.xml").toPath(), new File(webInf, "web.xml").toPath());
        return root;
    }
}
