/*
 * Unit checks of cookie parsing and encoding, relative path resolution and charset extraction in
 * SambarUtils. Also covers reading web.xml through SambarXmlParser and the path matching of
 * SambarFilter and SambarServlet. Another test shows that a descriptor mapping an undeclared
 * servlet makes the server start fail.
 */
package com.valvivan.javaeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.Cookie;

import org.junit.Test;

import com.valvivan.standin.StandInServer;

/** The rules the engine's jobs rest on. */
public class RulesTest {

    @Test
    public void cookieHeaderParsing() {
        // "$Version" is skipped for its '$', "broken" for having no '=', and "Path=/" because
        // Cookie rejects the reserved name, which leaves two cookies.
        Cookie[] cookies = SambarUtils.parseCookies("$Version=1; a=1; JAVAENGID=\"x-y\"; broken; Path=/");
        assertEquals(2, cookies.length);
        assertEquals("a", cookies[0].getName());
        assertEquals("1", cookies[0].getValue());
        assertEquals("x-y", cookies[1].getValue());
        assertNull(SambarUtils.parseCookies(null));
    }

    @Test
    public void setCookieHeader() {
        Cookie cookie = new Cookie("k", "v");
        // A new Cookie has a max age of -1 and no path or domain, so only name=value is written.
        assertEquals("k=v", SambarUtils.encodeCookie(cookie));
        cookie.setPath("/p");
        cookie.setDomain("example.org");
        cookie.setSecure(true);
        cookie.setMaxAge(0);
        // A max age of 0 gives Date(0), which is formatted in GMT as the epoch.
        assertEquals("k=v; Path=/p; Domain=example.org; Expires=Thu, 01-Jan-1970 00:00:00 GMT; Secure",
                SambarUtils.encodeCookie(cookie));
    }

    @Test
    public void relativeDispatchPaths() {
        assertEquals("/servlet/b", SambarUtils.catPath("/servlet/a", "b"));
        // A base ending in '/' makes "/servlet/a/" the folder, so two ".." segments climb to the
        // root, and the query is appended unchanged.
        assertEquals("/c?x=1", SambarUtils.catPath("/servlet/a/", "../../c?x=1"));
        // The "." segment is dropped, and the trailing '/' stays because the joined path ends in
        // '/'.
        assertEquals("/servlet/d/", SambarUtils.catPath("/servlet/a", "./d/"));
        // The folder of "/a" is the root, so ".." finds no segment to remove and the result is
        // null.
        assertNull(SambarUtils.catPath("/a", "../b"));
    }

    @Test
    public void charsetOfContentType() {
        // The search for "charset=" is done on a lowercased copy, so "Charset" matches; the value
        // is cut at ';' and its quotes removed.
        assertEquals("UTF-8", SambarUtils.parseCharacterEncoding("text/html; Charset=\"UTF-8\"; x=y"));
        assertNull(SambarUtils.parseCharacterEncoding("text/plain"));
        assertNull(SambarUtils.parseCharacterEncoding(null));
    }

    @Test
    public void webXmlIsReadWithoutFetchingItsDtd() throws Exception {
        SambarXmlParser.Node root = new SambarXmlParser().parse(new File("src/test/webapp/WEB-INF/web.xml"));
        assertEquals("web-app", root.getTag());
        Iterator servlets = root.iterator("servlet");
        SambarXmlParser.Node first = (SambarXmlParser.Node) servlets.next();
        assertEquals("mapped", first.getString("servlet-name", false, true));
        assertEquals("web.xml", first.get("init-param").getString("param-value", false, true));
        // A tag with no matching child gives null, not an empty string.
        assertNull(first.getString("load-on-startup", false, true));
        assertEquals("<servlet>", first.toString());
        // Text nodes are skipped, so the first element child comes back.
        assertEquals("display-name", ((SambarXmlParser.Node) root.iterator().next()).getTag());
    }

    @Test
    public void brokenWebXmlStopsInit() throws Exception {
        File root = Files.createTempDirectory("broken").toFile();
        new File(root, "WEB-INF").mkdirs();
        // The mapping names a servlet "none" that is never declared.
        Files.write(new File(root, "WEB-INF/web.xml").toPath(),
                "<web-app><servlet-mapping><servlet-name>none</servlet-name><url-pattern>/x</url-pattern></servlet-mapping></web-app>".getBytes());
        try {
            new StandInServer(root, new Properties()).start(0);
            throw new AssertionError("init should fail");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("SambarHandler.init failed"));
        }
    }

    @Test
    public void filterPathMatching() {
        SambarFilter filter = new SambarFilter(null, "f", "F");
        filter.addPathSpec("/a/*");
        filter.addPathSpec("*.jsp");
        filter.addPathSpec("/exact");
        assertTrue(filter.appliesTo("/a"));
        assertTrue(filter.appliesTo("/a/b/c"));
        assertTrue(filter.appliesTo("/x/page.jsp"));
        assertTrue(filter.appliesTo("/exact"));
        assertFalse(filter.appliesTo("/ab"));
        assertFalse(filter.appliesTo("/x.d/page"));
        assertFalse(filter.appliesTo("/exact/more"));
        SambarFilter all = new SambarFilter(null, "all", "F");
        all.addPathSpec("/*");
        assertTrue(all.appliesTo("/anything"));
    }

    @Test
    public void servletPathMatchingWithPathInfo() {
        SambarServlet servlet = new SambarServlet(null, "s", "S");
        servlet.addPathSpec("/files/*");
        servlet.addPathSpec("/exact");
        servlet.addPathSpec("*.do");
        // Servlet paths here have no leading '/', and an exact spec also matches longer paths,
        // with the rest returned as pathInfo, unlike the filter case above.
        assertTrue(servlet.appliesTo("files"));
        assertTrue(servlet.appliesTo("page.do"));
        assertTrue(servlet.appliesTo("files/a/b"));
        assertTrue(servlet.appliesTo("exact/more"));
        assertFalse(servlet.appliesTo("filesx"));
        assertEquals("/a/b", servlet.getPathInfo("files/a/b"));
        assertEquals("/more", servlet.getPathInfo("exact/more"));
        // pathInfo is null when nothing follows the matched prefix.
        assertNull(servlet.getPathInfo("files"));
        assertNull(servlet.getPathInfo("exact"));
    }
}
