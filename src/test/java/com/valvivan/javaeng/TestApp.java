/*
 * Holds the servlets, filter and listeners of the test web app, which tests reach by URL or by
 * class name. Each listener, and the init and destroy methods that matter to the tests, appends a
 * line to the shared events list, which tests clear and then search. The servlets answer with text
 * built from the request, the session or the query, so a test reads the engine's behaviour from
 * the page. Query parameters select what Respond, Session and Dispatch do.
 */
package com.valvivan.javaeng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The servlets, filter and listeners of the test web app, src/test/webapp. What the engine does to
 * them is noted in events.
 */
public class TestApp {

    /**
     * Synchronized because listeners and servlets add to it on server threads while the test
     * thread reads and clears it.
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** Writes back what the request carries, one "name: value" a line. */
    public static class Echo extends HttpServlet {
        /**
         * Overriding service rather than doGet lets every HTTP method reach this servlet. color
         * and uncolor set and remove a context attribute first, so a context attribute listener
         * such as AttributeEvents has a change to record.
         */
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            if (req.getParameter("color") != null)
                getServletContext().setAttribute("color", req.getParameter("color"));
            if (req.getParameter("uncolor") != null)
                getServletContext().removeAttribute("color");
            res.setContentType("text/plain");
            PrintWriter out = res.getWriter();
            out.println("method: " + req.getMethod());
            out.println("servletPath: " + req.getServletPath());
            out.println("pathInfo: " + req.getPathInfo());
            out.println("uri: " + req.getRequestURI());
            out.println("query: " + req.getQueryString());
            // Names are sorted so the lines come out in a fixed order, whatever order the engine
            // lists them in. A repeated parameter prints all its values joined by commas: a=1&a=2
            // gives "param a: 1,2".
            for (String name : new TreeSet<String>(Collections.list(req.getParameterNames())))
                out.println("param " + name + ": " + String.join(",", req.getParameterValues(name)));
            Map map = req.getParameterMap();
            for (Object name : new TreeSet<Object>(map.keySet()))
                out.println("map " + name + ": " + String.join(",", (String[]) map.get(name)));
            out.println("header: " + req.getHeader("x-test"));
            out.println("headerNames: " + Collections.list(req.getHeaderNames()));
            Cookie[] cookies = req.getCookies();
            // getCookies gives null when the request has no cookies, hence the null check in the
            // loop condition.
            for (int i = 0; cookies != null && i < cookies.length; i++)
                out.println("cookie " + cookies[i].getName() + ": " + cookies[i].getValue());
            // Under the Servlet API both calls give -1 when the header is absent.
            out.println("date: " + req.getDateHeader("If-Modified-Since"));
            out.println("int: " + req.getIntHeader("X-Int"));
            out.println("locale: " + req.getLocale());
            out.println("rce: " + req.getAttribute("RCEREQUEST_METHOD"));
            out.println("remote: " + req.getRemoteAddr() + " " + req.getServerName() + ":" + req.getServerPort());
            out.println("who: " + getInitParameter("who"));
            out.println("greeting: " + getServletContext().getAttribute("greeting"));
            out.println("classpath: " + getServletContext().getAttribute("classpath"));
            out.println("tempdir: " + getServletContext().getAttribute("javax.servlet.context.tempdir"));
            out.println("taglib: " + getServletContext().getResource("/descriptor"));
            if (req.getParameter("skip") != null)
                out.println("skipped: " + req.getInputStream().skip(4));
            // Only the first line of a text/plain body is echoed.
            if ("text/plain".equals(req.getContentType())) {
                BufferedReader reader = req.getReader();
                out.println("body: " + reader.readLine());
            }
        }

        public void destroy() {
            // Mapped inherits this, so destroying either servlet records the same event.
            events.add("echo destroy");
        }
    }

    /** The servlet web.xml maps, with its own init parameters. */
    public static class Mapped extends Echo {
    }

    /** Sets what the query asks of the response. */
    public static class Respond extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            if (req.getParameter("redirect") != null) {
                res.sendRedirect(req.getParameter("redirect"));
                // Returns at once, so no status or body is set after the redirect.
                return;
            }
            if (req.getParameter("error") != null) {
                // With late, "page" is written and flushed first, so the response is already
                // committed when sendError runs; the Servlet API says sendError then throws
                // IllegalStateException.
                if (req.getParameter("late") != null) {
                    res.getWriter().print("page");
                    res.flushBuffer();
                }
                res.sendError(403, req.getParameter("error"));
                return;
            }
            res.setStatus(201);
            res.setHeader("X-Custom", "yes");
            // 0 ms puts Last-Modified at the epoch.
            res.setDateHeader("Last-Modified", 0);
            res.setIntHeader("X-Count", 7);
            Cookie cookie = new Cookie("flavor", "oat");
            cookie.setPath("/servlet");
            cookie.setMaxAge(60);
            res.addCookie(cookie);
            res.setContentType("text/html; charset=UTF-8");
            // stream writes raw bytes past any character encoding, among them 0xff, which is not
            // valid UTF-8. Otherwise the writer prints café, whose é takes two bytes in UTF-8.
            if (req.getParameter("stream") != null)
                res.getOutputStream().write(new byte[] {'o', 'k', (byte) 0xff});
            else
                res.getWriter().print("caf\u00e9");
        }
    }

    public static class Thrower extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException {
            throw new ServletException("broken <tag>");
        }
    }

    /** Counts visits in the session; bind, unbind, invalidate and idle act on it. */
    public static class Session extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            HttpSession session = req.getSession();
            Integer count = (Integer) session.getAttribute("count");
            // A missing count starts at 1. The count is stored before bind and the other
            // parameters act, so it rises on every request.
            session.setAttribute("count", count = count == null ? 1 : count + 1);
            if (req.getParameter("bind") != null)
                session.setAttribute("bound", new Binding());
            if (req.getParameter("unbind") != null)
                session.removeAttribute("bound");
            if (req.getParameter("unset") != null)
                session.setAttribute("bound", null);
            if (req.getParameter("idle") != null)
                session.setMaxInactiveInterval(1);
            PrintWriter out = res.getWriter();
            out.println("session: " + session.getId() + " count: " + count + " new: " + session.isNew()
                    + " timeout: " + session.getMaxInactiveInterval());
            out.println("url: " + res.encodeURL("/servlet/x"));
            out.println("query url: " + res.encodeURL("/servlet/x?a=1"));
            // Invalidation comes last because isNew, used above, throws IllegalStateException on
            // an invalidated session.
            if (req.getParameter("invalidate") != null)
                session.invalidate();
        }
    }

    public static class Binding implements HttpSessionBindingListener {
        public void valueBound(HttpSessionBindingEvent e) {
            // Under the attribute name "bound" this records "bound bound".
            events.add("bound " + e.getName());
        }

        public void valueUnbound(HttpSessionBindingEvent e) {
            events.add("unbound " + e.getName());
        }
    }

    /** Forwards or includes "to" (a path) or "name" (a servlet); "commit" sends output first. */
    public static class Dispatch extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
            String name = req.getParameter("name");
            // A name selects the servlet by name; otherwise the to path, which may be relative, is
            // resolved against this request.
            RequestDispatcher rd = name != null ? getServletContext().getNamedDispatcher(name)
                    : req.getRequestDispatcher(req.getParameter("to"));
            PrintWriter out = res.getWriter();
            // Include keeps this servlet's writer, so its output wraps the included servlet's, as
            // in before|...|after.
            if (req.getParameter("include") != null) {
                out.print("before|");
                rd.include(req, res);
                out.print("|after");
                return;
            }
            if (req.getParameter("commit") != null) {
                out.print("sent");
                // Flushing commits the response, so the forward that follows must throw
                // IllegalStateException; its message is appended to what was already sent.
                res.flushBuffer();
            }
            try {
                rd.forward(req, res);
            } catch (IllegalStateException e) {
                out.print(" refused: " + e.getMessage());
            }
        }
    }

    public static class BrokenInit extends HttpServlet {
        /**
         * init always fails; doGet answers "served", so a page shows whether the servlet ran
         * anyway.
         */
        public void init() throws ServletException {
            throw new ServletException("no init");
        }

        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.getWriter().print("served");
        }
    }

    public static class Startup extends HttpServlet {
        /**
         * Records when the engine initializes and destroys this servlet.
         */
        public void init() {
            events.add("startup init");
        }

        public void destroy() {
            events.add("startup destroy");
        }
    }

    public static class MarkFilter implements Filter {
        private FilterConfig config;

        public void init(FilterConfig config) {
            this.config = config;
        }

        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            // The mark goes out before the chain continues, so the marks come ahead of what the
            // servlet writes, as in the "[outer][marked]" the dispatch tests expect.
            res.getWriter().print(config.getInitParameter("mark"));
            chain.doFilter(req, res);
        }

        public void destroy() {
            events.add("filter destroy");
        }
    }

    public static class ContextEvents implements ServletContextListener {
        public void contextInitialized(ServletContextEvent e) {
            events.add("context initialized");
        }

        public void contextDestroyed(ServletContextEvent e) {
            events.add("context destroyed");
        }
    }

    /** A context listener that is a session listener too. */
    public static class ContextAndSessionEvents extends ContextEvents implements HttpSessionListener {
        public void sessionCreated(HttpSessionEvent e) {
            events.add("session created, told a context listener");
        }

        /**
         * Left empty, so "session destroyed" comes only from SessionEvents.
         */
        public void sessionDestroyed(HttpSessionEvent e) {
        }
    }

    public static class AttributeEvents implements ServletContextAttributeListener {
        public void attributeAdded(ServletContextAttributeEvent e) {
            events.add("attribute added " + e.getName() + "=" + e.getValue());
        }

        public void attributeRemoved(ServletContextAttributeEvent e) {
            events.add("attribute removed " + e.getName() + "=" + e.getValue());
        }

        /**
         * Under the Servlet API, a replaced attribute's event carries the old value: setting color
         * to red, then to blue, records "attribute replaced color=red".
         */
        public void attributeReplaced(ServletContextAttributeEvent e) {
            events.add("attribute replaced " + e.getName() + "=" + e.getValue());
        }
    }

    public static class SessionEvents implements HttpSessionListener {
        public void sessionCreated(HttpSessionEvent e) {
            events.add("session created");
        }

        public void sessionDestroyed(HttpSessionEvent e) {
            events.add("session destroyed");
        }
    }
}
