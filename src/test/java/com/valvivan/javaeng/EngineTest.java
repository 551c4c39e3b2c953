/*
 * Each test sends raw HTTP to one server built once for the class and checks the response text,
 * which Fixture returns one char per byte, so "\r\n\r\n" marks where the body starts. Before
 * starting, the class compiles servlets into three places: the servlets folder, WEB-INF/classes
 * and a jar in WEB-INF/lib. It does this in a temporary copy of the test web app. TestApp.events
 * is a static list shared by every test; the lifecycle and listener checks read it. It is cleared
 * at start and again in the exit test.
 */
package com.valvivan.javaeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvivan.standin.StandInServer;

/** Engine start, serving, request and response data, listeners and exit, through the stand-in. */
public class EngineTest {

    /**
     * Servlets are reached by class name under /servlet/, and the '$' is the binary name of a
     * nested class.
     */
    static final String ECHO = "/servlet/com.valvivan.javaeng.TestApp$Echo";
    static File app;
    static Properties settings = new Properties();
    static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Clearing first keeps events from an earlier run in the same JVM out of the "startup
        // init" count.
        TestApp.events.clear();
        // The compiled classes, jar and tmp folder all go under this copy, so the source tree is
        // left untouched.
        app = Fixture.testApp();
        File servlets = new File(app, "servlets");
        // Each generated servlet prints its text and then its class loader's hash code, so the
        // tests only need to match the text prefix.
        Fixture.compile(servlets, "FromServlets", Fixture.servlet("FromServlets", "servlets "));
        Fixture.compile(new File(app, "WEB-INF/classes"), "FromClasses", Fixture.servlet("FromClasses", "classes "));
        // Resources reads a plain file through its own class loader, so it checks that
        // WEB-INF/classes serves resources both as a URL and as a stream.
        Fixture.compile(new File(app, "WEB-INF/classes"), "Resources", "public class Resources extends javax.servlet.http.HttpServlet {"
                + " protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws java.io.IOException {"
                + " ClassLoader loader = getClass().getClassLoader(); r.getWriter().print(loader.getResource(\"notes/hello.txt\") + \" \""
                + " + new String(loader.getResourceAsStream(\"notes/hello.txt\").readAllBytes())); } }");
        new File(app, "WEB-INF/classes/notes").mkdirs();
        Files.write(new File(app, "WEB-INF/classes/notes/hello.txt").toPath(), "hello".getBytes());
        // FromJar is compiled into a separate folder, so the server can reach it only through the
        // jar.
        File jarClasses = Files.createTempDirectory("jar").toFile();
        Fixture.compile(jarClasses, "FromJar", Fixture.servlet("FromJar", "jar "));
        new File(app, "WEB-INF/lib").mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(app, "WEB-INF/lib/extra.jar")))) {
            // The entry sits at the jar root because the generated class has no package.
            jar.putNextEntry(new JarEntry("FromJar.class"));
            jar.write(Files.readAllBytes(new File(jarClasses, "FromJar.class").toPath()));
        }
        // servletsPath names the folder compiled above, and tmpPath becomes the context temp dir
        // reported as "tempdir".
        settings.setProperty("servletsPath", servlets.getPath());
        settings.setProperty("tmpPath", new File(app, "tmp").getPath());
        settings.setProperty("genericServlet", "com.valvivan.javaeng.TestApp$Startup");
        // Fixture.start binds port 0, so the port is only known from server.getPort().
        server = Fixture.start(app, settings);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void initBuildsTheContextFromTheDocRoot() throws Exception {
        assertTrue(Fixture.get(server, "/servlet/FromServlets").contains("\r\n\r\nservlets "));
        assertTrue(Fixture.get(server, "/servlet/FromClasses").contains("\r\n\r\nclasses "));
        assertTrue(Fixture.get(server, "/servlet/FromJar").contains("\r\n\r\njar "));
        // The expected paths under WEB-INF use the canonical root, while the servlets folder and
        // tmp appear exactly as they were set.
        String root = app.getCanonicalPath();
        String page = Fixture.get(server, "/servlet/Resources");
        assertTrue(page, page.endsWith("\r\n\r\nfile:" + root + "/WEB-INF/classes/notes/hello.txt hello"));
        page = Fixture.get(server, ECHO);
        // The expected class path is the JVM class path, then the servlets folder, then
        // WEB-INF/classes, then the jar, joined by the platform separator.
        assertTrue(page, page.contains("classpath: " + System.getProperty("java.class.path") + File.pathSeparator
                + app.getPath() + "/servlets" + File.pathSeparator + root + "/WEB-INF/classes" + File.pathSeparator
                + root + "/WEB-INF/lib/extra.jar\n"));
        assertTrue(page.contains("tempdir: " + app.getPath() + "/tmp\n"));
        assertTrue(page.contains("taglib: file:" + app.getPath() + "/WEB-INF/web.xml\n"));
        assertTrue(page.contains("greeting: hello\n"));
        // the generic servlet and the load-on-startup servlet, then the context listener
        assertEquals(2, TestApp.events.stream().filter("startup init"::equals).count());
        assertTrue(TestApp.events.contains("context initialized"));
    }

    @Test
    public void servesByClassNameAndByMappingThroughFilters() throws Exception {
        String page = Fixture.get(server, ECHO + "?x=1");
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(page.contains("\r\n\r\nmethod: GET\n"));
        // A servlet reached by class name has the whole path as servletPath and no pathInfo.
        assertTrue(page, page.contains("servletPath: " + ECHO + "\npathInfo: null\n"));

        page = Fixture.get(server, "/servlet/mapped/more/path");
        // The "[outer]" and "[marked]" prefixes come before the servlet's own output, so this
        // shows the filters ran in that order around the mapped servlet.
        assertTrue(page, page.contains("\r\n\r\n[outer][marked]method: GET\n"));
        assertTrue(page.contains("pathInfo: /more/path\n"));
        // "who: web.xml" is the init-param value that RulesTest reads from the same descriptor for
        // servlet "mapped".
        assertTrue(page.contains("who: web.xml\n"));
    }

    @Test
    public void unknownServletGivesNotFound() throws Exception {
        assertTrue(Fixture.get(server, "/servlet/NoSuchServlet").startsWith("HTTP/1.1 404 "));
        // Only the first request shows the failure; the second shows that a servlet whose init
        // failed is not kept and served.
        assertTrue(Fixture.get(server, "/index.html").startsWith("HTTP/1.1 404 "));
        // a servlet whose init failed is tried again, not served half made
        String broken = "/servlet/com.valvivan.javaeng.TestApp$BrokenInit";
        assertTrue(Fixture.get(server, broken).startsWith("HTTP/1.1 404 "));
        assertTrue(Fixture.get(server, broken).startsWith("HTTP/1.1 404 "));
    }

    @Test
    public void throwingServletGivesErrorPageWithEscapedTrace() throws Exception {
        String page = Fixture.get(server, "/servlet/com.valvivan.javaeng.TestApp$Thrower");
        assertTrue(page, page.startsWith("HTTP/1.1 500 Internal Server Error\r\n"));
        assertTrue(page.contains("raised exception"));
        assertTrue(page.contains("javax.servlet.ServletException: broken &"));
        assertTrue(page.contains("at com.valvivan.javaeng.TestApp$Thrower.doGet"));
        // The trace is HTML-escaped, so raw "<tag>" must not appear, while "broken &" still
        // matches because an escaped entity also begins with '&'.
        assertFalse(page.contains("<tag>"));
    }

    @Test
    public void requestDataReachesTheServlet() throws Exception {
        String page = Fixture.get(server, ECHO + "/info?a=1&a=2&b=x%20y",
                "X-Test: yes\r\n", "Cookie: c1=one; c2=\"two\"\r\n", "If-Modified-Since: Thu, 01 Jan 1970 00:00:01 GMT\r\n",
                "X-Int: 42\r\n", "Accept-Language: fr-FR, en\r\n");
        assertTrue(page, page.contains("pathInfo: /info\nuri: " + ECHO + "/info\nquery: a=1&a=2&b=x%20y\n"));
        // Repeated names keep their order, so a gives 1,2, and %20 is decoded to a space.
        assertTrue(page.contains("param a: 1,2\nparam b: x y\nmap a: 1,2\nmap b: x y\n"));
        assertTrue(page.contains("header: yes\n"));
        // The header names come back in the order they were sent, with the Host header that
        // Fixture.get adds first.
        assertTrue(page.contains("headerNames: [Host, X-Test, Cookie, If-Modified-Since, X-Int, Accept-Language]\n"));
        assertTrue(page.contains("cookie c1: one\ncookie c2: two\n"));
        // If-Modified-Since one second after the epoch gives 1000 ms, and the first
        // Accept-Language entry "fr-FR" becomes the locale fr_FR.
        assertTrue(page.contains("date: 1000\nint: 42\nlocale: fr_FR\n"));
        assertTrue(page.contains("rce: GET\n"));
        assertTrue(page.contains("remote: 127.0.0.1 localhost:" + server.getPort() + "\n"));

        // Query and form values merge with the query first: a from the query is 1 and from the
        // body is 2. "%41+B" decodes to "A B".
        page = Fixture.post(server, ECHO + "?a=1", "application/x-www-form-urlencoded", "a=2&c=%41+B");
        assertTrue(page, page.contains("method: POST\n"));
        assertTrue(page.contains("param a: 1,2\nparam c: A B\n"));

        // A body that is not a form stays readable as raw text.
        page = Fixture.post(server, ECHO, "text/plain", "the body");
        assertTrue(page, page.contains("body: the body\n"));
        assertTrue(Fixture.get(server, ECHO + "?skip=1").contains("skipped: 0\n"));
    }

    @Test
    public void responseCarriesStatusHeadersCookiesAndBody() throws Exception {
        String page = Fixture.get(server, "/servlet/com.valvivan.javaeng.TestApp$Respond");
        assertTrue(page, page.startsWith("HTTP/1.1 201 Created\r\n"));
        assertTrue(page.contains("\r\nContent-Type: text/html; charset=UTF-8\r\n"));
        assertTrue(page.contains("\r\nX-Custom: yes\r\n"));
        assertTrue(page.contains("\r\nLast-Modified: Thu, 01 Jan 1970 00:00:00 GMT\r\n"));
        assertTrue(page.contains("\r\nX-Count: 7\r\n"));
        // Expires appears because the cookie has a max age set; encodeCookie adds it only when the
        // max age is 0 or more.
        assertTrue(page.contains("\r\nSet-Cookie: flavor=oat; Path=/servlet; Expires="));
        assertTrue(page.endsWith("\r\n\r\ncaf\u00c3\u00a9"));

        page = Fixture.get(server, "/servlet/com.valvivan.javaeng.TestApp$Respond?stream=1");
        // When the body is written through the byte stream, 0xFF passes through as one byte with
        // no charset conversion.
        assertTrue(page.endsWith("\r\n\r\nok\u00ff"));

        page = Fixture.get(server, "/servlet/com.valvivan.javaeng.TestApp$Respond?redirect=/elsewhere");
        assertTrue(page, page.startsWith("HTTP/1.1 302 Moved Temporarily\r\n"));
        assertTrue(page.contains("\r\nLocation: /elsewhere\r\n"));

        page = Fixture.get(server, "/servlet/com.valvivan.javaeng.TestApp$Respond?error=no%3Cway");
        assertTrue(page, page.startsWith("HTTP/1.1 403 Forbidden\r\n"));
        // The message "no%3Cway" is decoded to "no<way" and escaped again on the error page.
        assertTrue(page.contains("no&lt;way"));

        page = Fixture.get(server, "/servlet/com.valvivan.javaeng.TestApp$Respond?late=1&error=no%3Cway");
        // Once the page text is out, a late error can no longer change the status, so it is
        // appended after the body as a comment.
        assertTrue(page, page.contains("page\n\n<!------ Servlet error...\nno&lt;way"));
    }

    @Test
    public void pageTimerLeavesABodyWrittenAsBytesAlone() throws Exception {
        String page = Fixture.get(server, "/servlet/timed?stream=1");
        // The page timer must add nothing after a body written as bytes; compare ExampleAppTest,
        // where it appends a comment to a JSP page.
        assertTrue(page, page.endsWith("\r\n\r\nok\u00ff"));
    }

    @Test
    public void contextAttributeListenerHearsChanges() throws Exception {
        Fixture.get(server, "/servlet/mapped?color=red");
        Fixture.get(server, "/servlet/mapped?color=blue");
        Fixture.get(server, "/servlet/mapped?uncolor=1");
        // indexOf finds the first occurrence of each event. A replace reports the old value (red),
        // and the remove reports the value at that time (blue).
        int added = TestApp.events.indexOf("attribute added color=red");
        int replaced = TestApp.events.indexOf("attribute replaced color=red");
        int removed = TestApp.events.indexOf("attribute removed color=blue");
        assertTrue(TestApp.events.toString(), 0 <= added && added < replaced && replaced < removed);
    }

    @Test
    public void exitDestroysServletsFiltersAndTellsListeners() throws Exception {
        // A second server on the same app gets its own free port, and the first server stays up
        // for the other tests.
        StandInServer second = Fixture.start(app, settings);
        Fixture.get(second, "/servlet/mapped");
        // The request above creates the mapped servlet and its filters, and clearing here leaves
        // only the events that stop() produces.
        TestApp.events.clear();
        second.stop();
        assertEquals(2, TestApp.events.stream().filter("startup destroy"::equals).count());
        assertTrue(TestApp.events.contains("echo destroy"));
        assertTrue(TestApp.events.contains("filter destroy"));
        assertTrue(TestApp.events.contains("context destroyed"));
    }
}
