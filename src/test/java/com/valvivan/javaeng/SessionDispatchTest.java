/*
 * Runs the test web app on one StandInServer shared by the whole class and checks sessions,
 * RequestDispatcher and class reloading against raw HTTP pages from Fixture.get. A session travels
 * either by the JAVAENGID cookie, whose value sessionId pulls from a page, or by a URL parameter.
 * TestApp.events records listener calls, so each test clears it before the step it checks. The
 * reload test starts a second server of its own on a temporary servlet folder.
 */
package com.valvivan.javaeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvivan.standin.StandInServer;

/** Sessions, RequestDispatcher and class reloading, through the stand-in. */
public class SessionDispatchTest {

    static final String SESSION = "/servlet/com.valvivan.javaeng.TestApp$Session";
    static final String DISPATCH = "/servlet/com.valvivan.javaeng.TestApp$Dispatch";
    static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = Fixture.start(Fixture.testApp(), new Properties());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static String sessionId(String page) {
        // The whole header line must match, with CRLF on both sides and Path=/, so only a cookie
        // set by that exact header counts.
        Matcher m = Pattern.compile("\r\nSet-Cookie: JAVAENGID=([^;]+); Path=/\r\n").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    @Test
    public void sessionIsFoundByCookieAndByUrlParameter() throws Exception {
        TestApp.events.clear();
        String page = Fixture.get(server, SESSION);
        String id = sessionId(page);
        // A request without cookie or parameter makes a new session: count 1, new, and 1800
        // seconds of idle time. encodeURL adds the id, after & when the URL already has a query.
        assertTrue(page, page.contains("session: " + id + " count: 1 new: true timeout: 1800\n"));
        assertTrue(page.contains("url: /servlet/x?JAVAENGID=" + id + "\n"));
        assertTrue(page.contains("query url: /servlet/x?a=1&JAVAENGID=" + id + "\n"));
        assertTrue(TestApp.events.contains("session created"));
        assertTrue(TestApp.events.contains("session created, told a context listener"));

        // Sent back by cookie, the session is found again, so no new cookie is set and encodeURL
        // leaves the URL as it is.
        page = Fixture.get(server, SESSION, "Cookie: JAVAENGID=" + id + "\r\n");
        assertTrue(page, page.contains("count: 2 new: false"));
        assertTrue(page.contains("url: /servlet/x\n"));
        assertFalse(page.contains("Set-Cookie"));

        page = Fixture.get(server, SESSION + "?JAVAENGID=" + id);
        assertTrue(page, page.contains("count: 3 new: false"));
    }

    @Test
    public void bindingListenersAndInvalidate() throws Exception {
        // This first request only makes a session holding a Binding, so the cookie can name that
        // session in the steps below.
        String cookie = "Cookie: JAVAENGID=" + sessionId(Fixture.get(server, SESSION + "?bind=1")) + "\r\n";
        TestApp.events.clear();
        Fixture.get(server, SESSION + "?unbind=1", cookie);
        assertTrue(TestApp.events.contains("unbound bound"));
        Fixture.get(server, SESSION + "?bind=1", cookie);
        TestApp.events.clear();
        // Setting an attribute to null must unbind it as removeAttribute does, and still answer
        // 200.
        assertTrue(Fixture.get(server, SESSION + "?unset=1", cookie).startsWith("HTTP/1.1 200 "));
        assertTrue(TestApp.events.contains("unbound bound"));

        Fixture.get(server, SESSION + "?bind=1&invalidate=1", cookie);
        assertTrue(TestApp.events.contains("bound bound"));
        // Invalidating unbinds the attribute before the session listener hears of the end, so
        // these are the last two events.
        assertEquals("unbound bound", TestApp.events.get(TestApp.events.size() - 2));
        assertEquals("session destroyed", TestApp.events.get(TestApp.events.size() - 1));

        String page = Fixture.get(server, SESSION, cookie);
        // The old id no longer finds a session, so a new one starts at count 1.
        assertTrue(page, page.contains("count: 1 new: true"));
    }

    @Test
    public void sweeperInvalidatesAnIdleSession() throws Exception {
        Fixture.get(server, SESSION + "?idle=1&bind=1");
        TestApp.events.clear();
        // Sleeps past the one-second idle time that idle=1 set.
        Thread.sleep(1100);
        // The sweeper waits a minute at the least; an interrupt ends its wait.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(SambarContext.class.getName()) && frame.getMethodName().equals("run"))
                    thread.interrupt();
        });
        // Polls up to 50 times at 100 ms, five seconds in all, for the sweeper to end the session.
        for (int i = 0; i < 50 && !TestApp.events.contains("session destroyed"); i++)
            Thread.sleep(100);
        assertTrue(TestApp.events.toString(), TestApp.events.contains("unbound bound"));
        assertTrue(TestApp.events.contains("session destroyed"));
    }

    @Test
    public void forwardAndIncludeByPathAndByName() throws Exception {
        // %3F keeps ? inside the to value, so the dispatcher gets /servlet/mapped/x?q=1, split
        // into path info /x and query q=1. The filter marks come before Echo's lines, and the
        // forwarded request carries both q and the original to.
        String page = Fixture.get(server, DISPATCH + "?to=/servlet/mapped/x%3Fq=1");
        assertTrue(page, page.contains("\r\n\r\n[outer][marked]method: GET\nservletPath: /servlet/mapped\npathInfo: /x\n"));
        assertTrue(page.contains("query: q=1\n"));
        assertTrue(page.contains("param q: 1\nparam to: /servlet/mapped/x?q=1\n"));

        // A path without a leading slash is resolved against /servlet/, the folder of the Dispatch
        // servlet.
        page = Fixture.get(server, DISPATCH + "?to=mapped/y");
        assertTrue(page, page.contains("servletPath: /servlet/mapped\npathInfo: /y\n"));

        page = Fixture.get(server, DISPATCH + "?name=com.valvivan.javaeng.TestApp$Echo");
        // A named dispatcher reaches the servlet with no filter marks ahead of its output.
        assertTrue(page, page.contains("\r\n\r\nmethod: GET\nservletPath: /servlet/com.valvivan.javaeng.TestApp$Echo\n"));

        page = Fixture.get(server, DISPATCH + "?include=1&to=/servlet/mapped");
        assertTrue(page, page.contains("\r\n\r\nbefore|[outer][marked]method: GET\n"));
        assertTrue(page.endsWith("|after"));
    }

    @Test
    public void forwardAfterOutputIsRefused() throws Exception {
        String page = Fixture.get(server, DISPATCH + "?commit=1&to=/servlet/mapped");
        assertTrue(page, page.endsWith("\r\n\r\nsent refused: SambarRequestDispatcher: forward() unavailable, content already sent!"));
    }

    @Test
    public void changedServletClassIsReloaded() throws Exception {
        File servlets = Files.createTempDirectory("servlets").toFile();
        Fixture.compile(servlets, "Changing", Fixture.servlet("Changing", "v1 "));
        Properties settings = new Properties();
        settings.setProperty("servletsPath", servlets.getPath());
        StandInServer reloading = Fixture.start(Fixture.testApp(), settings);
        try {
            String first = Fixture.get(reloading, "/servlet/Changing");
            assertTrue(first, first.contains("\r\n\r\nv1 "));

            Fixture.compile(servlets, "Changing", Fixture.servlet("Changing", "v2 "));
            File classFile = new File(servlets, "Changing.class");
            // Moves the class file's time two seconds ahead, so the change shows even when both
            // compiles fall within one timestamp step.
            classFile.setLastModified(classFile.lastModified() + 2000);
            String second = Fixture.get(reloading, "/servlet/Changing");
            assertTrue(second, second.contains("\r\n\r\nv2 "));

            reloading.reload();
            String third = Fixture.get(reloading, "/servlet/Changing");
            assertTrue(third, third.contains("\r\n\r\nv2 "));
            // After reload() the text following "v2 " must differ from the second page's, which
            // the assertion's message ties to a new class loader.
            assertFalse("a new class loader", third.endsWith(second.substring(second.indexOf("v2 "))));
        } finally {
            // Stops the second server even when an assertion fails, so its listener and engine
            // don't outlive the test.
            reloading.stop();
        }
    }
}
