/*
 * Static entry points, each taking a numeric handle, that bind a SambarContext to an engine and
 * dispatch requests to servlets. init(j) creates the context, stores it under the key "J"+j,
 * optionally installs the configured generic servlet and preloads the Jasper JSP servlet.
 * handler(j) looks up the context by the request's engine handle, resolves the servlet and runs it
 * through the context's SambarFilters. exit(j) and reload(j) tear down or restart a stored
 * context. Each of those three finds a context only after init has succeeded for that engine.
 */
package com.valvivan.javaeng;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.servlet.Servlet;

public class SambarHandler
{

	public static boolean traceServlets = false;
	/**
	 * Shared by all engines; the synchronized accessors guard its lazy creation, and Hashtable
	 * synchronizes each get and put.
	 */
	private static Hashtable scontextHash = null;
	private static Hashtable genericServletHash = null;

	private static synchronized void setContext(long j, SambarContext scontext) {
		if (scontextHash == null)
			scontextHash = new Hashtable();
		scontextHash.put("J" + j, scontext);
	}

	private static synchronized SambarContext getContext(long j) {
		if (scontextHash == null)
			return null;
		return (SambarContext) scontextHash.get("J" + j);
	}

	/**
	 * Returns SUCCEED, or FAIL when context creation or the configured generic servlet
	 * fails. A JSP servlet failure is only logged.
	 */
	public static int init(long j) {
		try {
			SambarContext scontext = new SambarContext(j);
			setContext(j, scontext);
		} catch (RuntimeException e) {
			SambarAPI.logctx(j, SambarAPI.LOG_WARN,"SambarContext initialization failure: " + e.toString());
			return SambarAPI.FAIL;
		}

		// traceServlets is only switched on here, from the JVM system property, which is matched
		// case-insensitively.
		String traceServletsStr = System.getProperty("traceServlets");
		if (traceServletsStr != null && traceServletsStr.equalsIgnoreCase("true"))
			traceServlets = true;

		String gxClassname = SambarAPI.getGenericServlet(j);
		if (gxClassname != null) {
			try {
				SambarContext scontext = getContext(j);
				Servlet gxServlet = scontext.getServlet(null, gxClassname, null, false);
				if (gxServlet == null) {
					SambarAPI.logctx(j, SambarAPI.LOG_WARN,"GenericServlet '" + gxClassname + "' not found...");
					return SambarAPI.FAIL;
				} else
					scontext.setGenericServlet(gxServlet);
			} catch (Exception e) {
				SambarAPI.logctx(j, SambarAPI.LOG_WARN,"GenericServlet '" + gxClassname + "' not found - " + e.toString());
				return SambarAPI.FAIL;
			}
		}

		// Load the JSP servlet so it gets initialised
		try {
			SambarContext scontext = getContext(j);
			// Unlike the generic servlet lookup, the last argument here is true; a failure is only
			// logged and init still returns SUCCEED.
			scontext.getServlet(null, "org.apache.jasper.servlet.JspServlet", null, true);
		} catch (Exception e) {
			SambarAPI.logctx(j, SambarAPI.LOG_WARN,"Jasper JspServlet not found - " + e.toString());
		}

		return SambarAPI.SUCCEED;
	}

	public static void exit(long j) {
		SambarContext scontext = getContext(j);
		if (scontext == null) {
			SambarAPI.logctx(j, SambarAPI.LOG_ERROR,"SambarHandler exit failure; no context for engine");
			return;
		}

		try {
			Servlet gxServlet = scontext.getGenericServlet();
			if (gxServlet != null)
				gxServlet.destroy();
			scontext.setGenericServlet(null);
		} catch (Exception e) {
			SambarAPI.logctx(j, SambarAPI.LOG_ERROR,"GenericServlet destroy failure - " + e.toString());
		}

		scontext.shutdown();
		SambarAPI.logctx(j, SambarAPI.LOG_TRACE,"JavaEngine SambarHandler 'exit' method called...");
	}

	public static int handler(long j) {
		String servletName = SambarAPI.getServletName(j);
		// Contexts are keyed by engine, so the request handle j is mapped to its engine handle
		// before the lookup.
		long jengine = SambarAPI.getJavaEngine(j);
		SambarContext scontext = getContext(jengine);
		if (scontext == null) {
			SambarAPI.logctx(jengine, SambarAPI.LOG_ERROR,"SambarHandler failure; no context for VHOST engine");
			return SambarAPI.FAIL;
		}

		// The servlet lookup runs with the JSP class loader as the thread's context loader; the
		// general loader replaces it before the filters and servlet run.
		Thread.currentThread().setContextClassLoader(scontext.getJSPClassLoader());
		if (traceServlets)
			SambarAPI.log(j, SambarAPI.LOG_TRACE,"Servlet " + servletName + " being called (J" + jengine + ")...");

		// Get Servlet
		Servlet servlet;
		SambarConnection sconn = new SambarConnection(j, scontext);
		try {
			servlet = scontext.getServlet(sconn, servletName, null, true);
			if (servlet == null) {
				SambarAPI.log(j, SambarAPI.LOG_WARN,"Servlet " + servletName + " not found...");
				// A missing servlet and a lookup exception end the same way: a 404 is sent, the
				// connection is closed and FAIL is returned.
				sconn.sendError(404, "Servlet " + servletName + " not found...");
				sconn.close();
				return SambarAPI.FAIL;
			}
		} catch (Exception e) {
			SambarAPI.log(j, SambarAPI.LOG_WARN,"Servlet " + servletName + " not found - " + e.toString());
			sconn.sendError(404, "Servlet " + servletName + " not found...");
			sconn.close();
			return SambarAPI.FAIL;
		}

		Thread.currentThread().setContextClassLoader(scontext.getClassLoader());
		SambarFilters filters = scontext.getFilters();

		try {
			// The connection serves as both request and response, and its servlet path drives
			// filter matching.
			filters.handle(sconn.getServletPath(), servlet, sconn, sconn);
		} catch (Exception e) {
			SambarAPI.log(j, SambarAPI.LOG_ERROR,"Servlet " + servletName + " failed with exception - " + e.toString());
			sconn.sendError(500, "Servlet " + servletName + " raised exception...\n" + stack2string(e));
			sconn.close();
			// After the 500 response, the context's destroyServlet is called with this servlet's
			// name before FAIL is returned.
			scontext.destroyServlet(servletName);
			return SambarAPI.FAIL;
		}

		sconn.close();
		return SambarAPI.SUCCEED;
	}

	public static String stack2string(Exception e) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			// The trace is HTML-escaped because it goes into the error response text between
			// dashed rules.
			return "------\r\n" + SambarUtils.escapeHTML(sw.toString()) + "------\r\n";
		} catch (Exception e1) {
			return "no stack available.";
		}
	}

	public static void reload(long j) {
		SambarContext scontext = getContext(j);
		if (scontext == null) {
			SambarAPI.logctx(j, SambarAPI.LOG_ERROR,"SambarHandler failure; no context for VHOST engine");
			return;
		}

		// Both class loaders are restarted while the context stays registered under the same
		// handle.
		scontext.restartClassLoader();
		scontext.restartJSPClassLoader();
	}
}
