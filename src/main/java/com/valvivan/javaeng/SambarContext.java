/*
 * Implements the servlet context and session context for one web application, reached through the
 * handle javaeng, and reads its limits from system properties and WEB-INF/web.xml during
 * construction. The constructor builds a class path from the servlets path plus WEB-INF/classes
 * and WEB-INF/lib and creates the servlet class loader before parsing web.xml. It then starts a
 * daemon thread that expires idle sessions, and only after that starts filters and listeners.
 * getServlet loads, caches and reference-counts servlet instances, which destroyServlet and
 * shutdown release. Sessions live in sessionHash, which the synchronized session methods and the
 * expiry loop in run both use.
 */
package com.valvivan.javaeng;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

class SambarContext implements ServletContext, HttpSessionContext, Runnable {
    /**
     * Handle passed to every SambarAPI call, so it must be set before the first log call in the
     * constructor.
     */
    private long javaeng;
    /**
     * Static, so the counter in each session id keeps rising across all contexts in the JVM.
     */
    private static int sessionCount = 0;
    /**
     * Shared by all contexts; getIdentifier is static synchronized, so its calls to this generator
     * and its counter updates run one at a time.
     */
    private static final SecureRandom random = new SecureRandom();
    
    protected Map resourceAliases = null;  // for jsp taglib mapping
    
    /**
     * Session Management
     *
     */
    protected Hashtable servletHash;
    /**
     * Maps a session id string to its SambarSession; createSession adds entries and removeSession
     * removes them.
     */
    protected Hashtable sessionHash;
    /**
     * Backing store for the context attributes; being a Hashtable, it rejects null names and
     * values with NullPointerException.
     */
    protected Hashtable contextData;
    /**
     * Replaced by reinstantiate() when a class reload happens, so callers that kept an earlier
     * getClassLoader() result keep the old loader.
     */
    protected SambarClassLoader loader;
    private Servlet genericServlet = null;
    /**
     * One shared empty Vector whose elements() serves every method here that reports no names or
     * servlets.
     */
    public Vector emptyVector;
    /**
     * In seconds; the constructor clamps it, and a session-config element in web.xml can replace
     * it afterwards.
     */
    int sessionTimeout;
    int sessionCheckFrequency;

    /**
     * Class loaders
     *
     */
    protected ClassLoader parentloader;
    /**
     * Loader for JSP classes, rooted at the context's base URL and parented to the thread's
     * earlier context loader.
     */
    protected URLClassLoader urlloader; 
    protected URL[] urls;
    
    protected SambarFilters filters;
    protected SambarListeners listeners;

    // for taglib support
    protected Map tagLibMap;

    /**
     * Cache record in servletHash; count is the number of getServlet hand-outs that destroyServlet
     * has not yet released.
     */
    private static class ServletEntry {
        Servlet servlet;
        int count;
    }

    /**
     * Construction order matters: contextData and listeners must exist before the first
     * setAttribute, and the loader must exist before web.xml registers listeners.
     */
    public SambarContext(long javaeng) throws RuntimeException {
        this.javaeng = javaeng;
        String temp;
        
        sessionTimeout = 0; //seconds
        sessionCheckFrequency = 0; //seconds

        // A value that is not a number makes Integer.valueOf throw NumberFormatException, which
        // escapes the constructor.
        temp = System.getProperty("sessionTimeout"); //seconds
        if (temp != null)
            sessionTimeout = (Integer.valueOf(temp)).intValue();

        temp = System.getProperty("sessionCheckFrequency"); //seconds
        if (temp != null)
            sessionCheckFrequency = (Integer.valueOf(temp)).intValue();
        
	    //Check them
	    if ((sessionTimeout < 600) || (sessionTimeout > 86400)) {
	        sessionTimeout = 7200;
	        log(SambarAPI.LOG_WARN, "sessionTimeout in javaeng.ini invalid, resetting to 2 hours");
	    }
	    // Accepts 60 to 3600 seconds; anything else, including an unset property, becomes 60.
	    if ((sessionCheckFrequency < 60) || (sessionCheckFrequency > 3600)) {
	        sessionCheckFrequency = 60;
	        log(SambarAPI.LOG_WARN, "sessionCheckFrequency in javaeng.ini invalid, resetting to 1 minutes");
	    }

        filters = new SambarFilters(this);

        listeners = new SambarListeners(this);
        
        servletHash = new Hashtable();
        sessionHash = new Hashtable();
        contextData = new Hashtable();
        tagLibMap = new HashMap(3);
        emptyVector = new Vector();

        String servletsPath = SambarAPI.getServletsPath(javaeng);
        // The servlets path split into entries; the WEB-INF entries below are appended both to
        // this Vector and to the servletsPath string.
        Vector vec = parsepath(servletsPath);
        
        //Add WEB-INF/classes if it exists
        String WEB_INF_classes_Path = SambarAPI.getRealPath(javaeng, "/WEB-INF/classes");
        File WEB_INF_classes_dir = new File(WEB_INF_classes_Path);
        if (WEB_INF_classes_dir.exists()) {
            vec.addElement(WEB_INF_classes_Path);
            log(SambarAPI.LOG_TRACE, "WEB-INF classpath added: "+ WEB_INF_classes_Path);
            servletsPath += File.pathSeparatorChar+WEB_INF_classes_Path;
        }
        //Add the jars and zips in WEB-INF/lib if it exists
        String WEB_INF_lib_Path = SambarAPI.getRealPath(javaeng, "/WEB-INF/lib");
        File WEB_INF_lib_dir = new File(WEB_INF_lib_Path);
        if (WEB_INF_lib_dir.exists() && WEB_INF_lib_dir.isDirectory()) {
            String[] files = WEB_INF_lib_dir.list();
            // File.list() returns null when the directory cannot be read, so the null check ends
            // the loop at once in that case.
            for (int i=0; (files!=null && i<files.length); i++) {
                try {
                    String filex = files[i].toLowerCase();
                    // Matched on the lower-cased name, so "Lib.JAR" is accepted too, while the
                    // path added keeps the original spelling.
                    if (filex.endsWith(".jar") || filex.endsWith(".zip")) {
                        String elem = WEB_INF_lib_Path+"/"+files[i];
                        vec.addElement(elem);
                        log(SambarAPI.LOG_TRACE, "WEB-INF classpath added: "+ elem);
                        servletsPath += File.pathSeparatorChar+elem;
                    }
                } catch (Exception ex) {
                    //Don't let any failures interupt our startup
                    log(SambarAPI.LOG_TRACE,"Failure loading WEB-INF/lib: " +
                            ex.toString());
                }
            }
        }

        //Finally place it in the servlet context (after lib addons)
        setAttribute("classpath", SambarAPI.getClassPath(javaeng) +
                File.pathSeparatorChar + servletsPath);

        // Standard servlet attribute naming the scratch directory, stored as a File.
        setAttribute("javax.servlet.context.tempdir", new File(SambarAPI.getTmpPath(javaeng)));

        // The loader is built from vec, which includes WEB-INF/classes and WEB-INF/lib entries,
        // before web.xml is read, so its listeners can be loaded.
        try {
            loader = new SambarClassLoader(this, vec, true);
        } catch (IllegalArgumentException ex) {
            // The failure is rethrown as a RuntimeException, so the context is never built without
            // a class loader.
            log(SambarAPI.LOG_FATAL, "SambarClassLoader failed (invalid CLASSPATH?) - "+ex.toString());
            throw new RuntimeException("SambarClassLoader failed '"+ex.toString() +"'");
        }

        String tomcatwebxml = SambarAPI.getRealPath(javaeng, "/WEB-INF/web.xml");
        File xmlFile = new File(tomcatwebxml);
        // Without a web.xml, only a warning is logged and the context runs with no filters, mapped
        // servlets or listeners.
        if (xmlFile.exists()) {
            try {
                SambarXmlParser parser = new SambarXmlParser();
                log(SambarAPI.LOG_TRACE, "Loading: " + tomcatwebxml);
                SambarXmlParser.Node t = parser.parse(xmlFile);
                initialize(t); //throws UnavailableException if misconfigured.
                log(SambarAPI.LOG_TRACE, "Finished loading web.xml");
            } catch (Exception e) {
                // Either a parse error or the UnavailableException from initialize aborts
                // construction, before the expiry thread and filters start.
                log(SambarAPI.LOG_ERROR, "Failed loading: " + tomcatwebxml + ": " +
                        e.toString());
                throw new RuntimeException("failure loading web.xml '"+e.toString() +"'");
            }
        } else {
            log(SambarAPI.LOG_WARN, "web.xml file not found: " +
                    tomcatwebxml);
        }

        Thread thread = Thread.currentThread();
        // The loader this thread had before is kept as parent, so restartJSPClassLoader can build
        // a fresh URLClassLoader on the same parent.
        parentloader = thread.getContextClassLoader();
        if (parentloader == null)
            parentloader = ClassLoader.getSystemClassLoader();
        urls = new URL[1];
        try {
            // getResource("/") turns the context's real root into a file: URL; when no real path
            // exists, urls[0] stays null.
            urls[0] = getResource("/");
        } catch (MalformedURLException ex) {
            //log and continue without a base URL
            log(SambarAPI.LOG_FATAL, "URLClassLoader failed initializing base URL - "+ex.toString());
        }
        urlloader = new URLClassLoader(urls, parentloader);
        // Only the thread running this constructor gets urlloader as its context loader.
        thread.setContextClassLoader(urlloader);

        Thread t = new Thread(this);
        // Daemon, so the endless expiry loop in run does not keep the JVM alive.
        t.setDaemon(true);
        t.start();

        filters.start();
        listeners.start();
    }

    /**
     * Synchronized with getServlet and destroyServlet, so no servlet is handed out while the cache
     * is being torn down.
     */
    public synchronized void shutdown() {
        destroyServlets();
        filters.stop();
        listeners.stop();
    }

    private void initialize(SambarXmlParser.Node t) 
        throws UnavailableException
    {
        // Walks the root's direct children; entries that are not Nodes, such as text, are skipped.
        Iterator i = t.iterator();
        Object o;
        SambarXmlParser.Node x = null;
        while (i.hasNext()) {
            try {
                o = i.next();
                if (!(o instanceof SambarXmlParser.Node)) {
                    continue;
                }
                x = (SambarXmlParser.Node) o;
                initElement(x.getTag(), x);
            } catch (Exception e) {
                // The first failing element stops the walk; x names the most recent Node reached,
                // and the rest of web.xml is not applied.
                throw new UnavailableException("Configuration problem at "+x+" : " + e.toString());
            }
        }
    }

    protected void initElement(String tag, SambarXmlParser.Node x) 
        throws Exception
    {
        log(SambarAPI.LOG_TRACE, "Initializing web.xml element: " + tag);

        //we are missing:
        //error-page, mime-mapping

        //ignore too
        if ("display-name".equals(tag) ||
            "description".equals(tag))
            return;
            
        // Context params become context attributes, read through getAttribute; getInitParameter
        // asks SambarAPI instead and does not see them. A missing name or value reaches
        // Hashtable.put and throws.
        if ("context-param".equals(tag)) {
            setAttribute(
                x.getString("param-name", false, true),
                x.getString("param-value", false, true));

        } else if ("session-config".equals(tag)) {
            // The element's minutes are converted to seconds, so 30 becomes 1800; this value is
            // not clamped like the system property.
            x = x.get("session-timeout");
            if (x != null) {
                sessionTimeout = 60*Integer.parseInt(x.toString(false, true));
            }

        } else if ("taglib".equals(tag)) {
            // Stored twice: in tagLibMap, and as a resource alias so getResource of the URI
            // resolves to the location.
            String tag_uri = x.getString("taglib-uri", false, true);
            String tag_location = x.getString("taglib-location", false, true);
            tagLibMap.put(tag_uri, tag_location);
            //used by getResource
            setResourceAlias(tag_uri, tag_location);
            
        } else if ("filter".equals(tag)) {
            String name = x.getString("filter-name", false, true);
            String className = x.getString("filter-class", false, true);
            // Without a filter-name, the class name is used as the name, so mappings must refer to
            // it by that.
            if (name == null) {
                name = className;
            }
            SambarFilter filter = filters.newFilter(name, className);
            Iterator j = x.iterator("init-param");
            while (j.hasNext()) {
                SambarXmlParser.Node y = (SambarXmlParser.Node) j.next();
                filter.setInitParameter(
                    y.getString("param-name", false, true),
                    y.getString("param-value", false, true));
            }
        } else if ("filter-mapping".equals(tag)) {
            String filterName = x.getString("filter-name", false, true);
            String pattern = x.getString("url-pattern", false, true);
            // Mappings by servlet name are logged and skipped; only url-pattern mappings reach the
            // filters.
            if (x.getString("servlet-name", false, true) != null) {
                log(SambarAPI.LOG_WARN, "web.xml: filter-mapping 'servlet-name' not implemented.");
            } else {
                filters.mapPathToFilter(pattern, filterName);
            }
        } else if ("servlet".equals(tag)) {
            String name = x.getString("servlet-name", false, true);
            String className = x.getString("servlet-class", false, true);
            if (name == null) {
                name = className;
            }
            // The holder records the name and class; instances are made later by getServlet, which
            // swaps a mapped name for this class name.
            SambarServlet servlet = filters.newServlet(name, className);

            String ordStr = x.getString("load-on-startup", false, true);
            if (ordStr != null) {
                try {
                    int order = Integer.parseInt(ordStr);
                    // Zero or a positive order enables startup loading. Negatives are ignored,
                    // and the order number itself is not kept.
                    if (order >= 0) {
                        servlet.setLoadOnStartup(true);
                    }
                } catch (NumberFormatException ex) {
                    // A non-numeric value only logs a warning; the servlet stays registered but is
                    // not marked for startup loading.
                    log(SambarAPI.LOG_WARN, "web.xml: " +
                            "servlet 'load-on-startup' not 1 or 0.");
                }
            }
            Iterator j = x.iterator("init-param");
            while (j.hasNext()) {
                SambarXmlParser.Node y = (SambarXmlParser.Node) j.next();
                servlet.setInitParameter(
                    y.getString("param-name", false, true),
                    y.getString("param-value", false, true));
            }
        } else if ("servlet-mapping".equals(tag)) {
            String servletName = x.getString("servlet-name", false, true);
            String pattern = x.getString("url-pattern", false, true);
            filters.mapPathToServlet(pattern, servletName);
        } else if ("listener".equals(tag)) {
            String listenerClassName = x.getString("listener-class", false, true);
            listeners.initListener(listenerClassName);
        } else {
            log(SambarAPI.LOG_WARN, "web.xml: " + tag +
                    " not implemented.");
        }   
    }

    /**
     * Splits on the platform path separator and drops empty tokens, so on Unix "a.jar::b" yields
     * [a.jar, b]; a null path yields an empty Vector.
     */
    public Vector parsepath(String path) {
        Vector vec = new Vector();
        if (path == null)
            return vec;
        StringTokenizer st = new StringTokenizer(
                path, System.getProperty("path.separator"));
        String token;
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (token.length() > 0)
                vec.addElement(token);
        }
        return vec;
    }

    public String getInitParameter(String name) {
        // Values come from SambarAPI as bytes and are decoded with the platform default charset.
        byte[] temp = SambarAPI.getInitParameter(javaeng, name);
        if (temp == null) {
            return null;
        } else {
            return new String(temp);
        }
    }

    public SambarFilters getFilters() {
        return filters;
    }
    
    public Enumeration getInitParameterNames() {
        // Always empty, even when getInitParameter returns a value for a known name.
        return emptyVector.elements();
    }

    /**
     * From ServletContext i/f
     */

    public void log(String msg) {
        // Plain messages log at INFO; the exception forms below log at ERROR with the exception's
        // toString only, with no stack trace.
        SambarAPI.logctx(javaeng, SambarAPI.LOG_INFO, msg);
    }

    public void log(int level, String msg) {
        SambarAPI.logctx(javaeng, level, msg);
    }

    public void log(Exception exception, String msg) {
        log(SambarAPI.LOG_ERROR, msg + " - "+exception.toString());
    }

    public void log(String msg, Throwable t) {
        log(SambarAPI.LOG_ERROR, msg + " - "+t.toString());
    }

    /**
     * Every URI maps back to this same context.
     */
    public ServletContext getContext(String uriPath) {
        return this;
    }

    public int getMajorVersion() {
        // Together with getMinorVersion, reports servlet API 2.2.
        return 2;
    }

    public int getMinorVersion() {
        return 2;
    }

    public String getMimeType(String file) {
        return SambarAPI.getMimeType(javaeng, file);
    }

    public String getRealPath(String path) {
        return SambarAPI.getRealPath(javaeng, path);
    }

    public String getServerInfo() {
        return SambarAPI.getServerInfo(javaeng);
    }
	
    public Object getAttribute(String name) {
        return contextData.get(name);
    }

    public void removeAttribute(String name) {
        // Listeners are told of a removal, as a null value, only when the name was actually
        // present.
        if (listeners != null && contextData.containsKey(name))
            listeners.setAttribute(name, null);
        contextData.remove(name);
    }

    public Enumeration getAttributeNames() {
        return contextData.keys();
    }

    public void setAttribute(String name, Object attr) {
        // Listeners are notified before the value is stored; the listeners check lets this run
        // before listeners exists.
        if (listeners != null)
            listeners.setAttribute(name, attr);
        contextData.put(name, attr);
    }
    // for taglib impl
    public void setResourceAlias(String resourcePath, String location){
    	// Created on the first alias; a second alias for the same path replaces the first.
    	if(resourceAliases == null){
    		//init it
    		resourceAliases = new HashMap(5);
    	}
    	resourceAliases.put(resourcePath, location);
    }
    
    public String getResourceAlias(String resourcePath){
    	if(resourceAliases == null){
    		return null;
    	}
    	return (String)resourceAliases.get(resourcePath);
    }
	
    /**
     * From ServletContext i/f
     */
    public URL getResource(String path) throws MalformedURLException {
        // An alias location is context-relative like any path. For example, a location
        // "/WEB-INF/x.tld" yields "file:<real root>/WEB-INF/x.tld".
        String actualResPath = getResourceAlias(path);
        //first check if 'path' has got an alias
        if(actualResPath == null)
        {
        	// Without an alias, the request path itself is resolved against the context root.
        	actualResPath = getRealPath(path);	
        }
        else
        	actualResPath = getRealPath(actualResPath);
        //then our friendly getRealPath will take over
        if (actualResPath == null)
            throw new MalformedURLException("No path found.");
        // The real path is prefixed with "file:" as is, with no escaping of its characters.
        return new URL("file:"+actualResPath);
    }

    public URL getResource(String path, Locale loc)
    throws MalformedURLException {
        return getResource(path);
    }

    /**
     * From ServletContext i/f
     */
    public InputStream getResourceAsStream(String path) {
        // Returns null both when the path has no real location and when opening the stream fails;
        // neither error is reported.
        InputStream is = null;
        URL u = null;
        try {
            u = getResource(path);
        } catch (MalformedURLException ex) {
            //do nothing
        }
        if (u != null) {
            try {
                is = u.openStream();
            } catch (IOException ex) {
                //do nothing
            }
        }
        return is;
    }

    public InputStream getResourceAsStream(String path, Locale loc) {
        return getResourceAsStream(path);
    }

    /**
     * From ServletContext i/f
     * @see javax.servlet.RequestDispatcher <br>
     *      name should begin with a '/' and refers to something path based
     *      (to prevent colision with getNamedDispatcher(String))
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        // Only context-relative paths get a dispatcher: "/x.jsp" works, while "x.jsp" or null
        // returns null.
        if (path != null && path.startsWith("/")) {
            SambarRequestDispatcher rd = new SambarRequestDispatcher(this);
            rd.setPath(path);
            return rd;
        } else {
            return null;
        }
    }

    /**
     * From ServletContext i/f
     * @see javax.servlet.RequestDispatcher <br>
     *      name should NOT begin with a '/' and refers to something named in servlet mapping
     *      (to prevent colision with getRequestDispatcher(String))
     */
    public RequestDispatcher getNamedDispatcher(String name) {
        // Any non-null name gets a dispatcher; whether the name exists is not checked here.
        if (name != null) {
            SambarRequestDispatcher rd = new SambarRequestDispatcher(this);
            rd.setName(name);
            return rd;
        } else {
            return null;
        }
    }

    public ClassLoader getClassLoader() {
        return loader;
    }
	
    public synchronized void restartClassLoader() {
        log(SambarAPI.LOG_INFO, "SambarClassLoader reloading...");
        // Every cached entry is dropped without destroy() being called, so the next request for
        // each servlet builds a new instance from the new loader.
        loader = loader.reinstantiate();
        servletHash.clear();
    }

    public URLClassLoader getJSPClassLoader() {
        return urlloader;
    }
	
    public synchronized void restartJSPClassLoader() {
        // Reuses the base URLs and parent saved by the constructor; only the calling thread's
        // context loader is changed.
        urlloader = new URLClassLoader(urls, parentloader);
        Thread.currentThread().setContextClassLoader(
                urlloader);
    }
    
    /**
     * From ServletContext i/f
     */
    public synchronized Servlet getServlet(SambarConnection conn, String servletName, 
                                           ServletConfig config, boolean cacheServlet) 
        throws ServletException
    {
        int pos;
        Servlet servlet;
        ServletEntry entry;

        // Strips ".class" or ".CLASS": "Foo.class" has length 9, so pos is 3, the suffix starts at
        // 3, and the name becomes "Foo". A bare ".class" gives pos 0 and is kept.
        pos = servletName.length() - 6;
        if (pos > 0) {	    // strip a trailing .class
            if ((servletName.lastIndexOf(".class") == pos) || (servletName.lastIndexOf(".CLASS") == pos))
                servletName = servletName.substring(0, pos);
        }
	    
        entry = null;
        // When the class file is newer, the loader is replaced and the cached entry is destroyed
        // and dropped, so the lookup below creates a fresh instance from the new loader.
        if (loader.shouldReload(servletName)) {// if ./class is newer
            log(SambarAPI.LOG_INFO, "SambarClassLoader reloading...");
            loader = loader.reinstantiate();
            // Only the entry under this name is destroyed; other cached servlets keep instances
            // from the loader that was just replaced.
            entry = (ServletEntry) servletHash.get(servletName);
            if (entry != null) {
                try {
                    servletHash.remove(servletName);
                    entry.servlet.destroy();
                } catch (Exception e) {
                    log(SambarAPI.LOG_WARN, "Servlet '" + servletName + "' destroy failure - " + e.toString());
                }
            }
        }

        entry = null;
        if (cacheServlet) {
            // Hits are keyed by the requested name; each hit adds one reference that
            // destroyServlet must release later.
            entry = (ServletEntry) servletHash.get(servletName);
            if (entry != null) {
                entry.count++;
                return entry.servlet;
            }
        }

        if (conn != null) {
            // Only calls with a connection resolve web.xml mappings; without one, the name is
            // taken as a class name.
            SambarServlet holder = filters.findServlet(servletName);
            if (holder != null) {
                // path mapping
                String pathInfo = holder.getPathInfo(servletName);
                if (pathInfo != null) {
                    conn.setPathInfo(pathInfo);
                }
                servletName = holder.getClassName();
                // The mapped instance sees the init parameters web.xml gives its holder.
                if (config == null)
                    config = holder.new Config();

                // have to recheck, might be cached
                if (cacheServlet) {
                    // The cache key is now the class name, so mapped names that share a
                    // servlet-class share one cached instance.
                    entry = (ServletEntry) servletHash.get(servletName);
                    if (entry != null) {
                        entry.count++;
                        return entry.servlet;
                    }
                }
            }
        }

        // instantiate through the public no-arg constructor
        Class cls;
        servlet = null;
        try {
            cls = loader.loadClass(servletName);
            // The listed failures and any other Exception are logged and return null instead of
            // throwing.
            servlet = (Servlet) cls.newInstance();
        } catch (NoClassDefFoundError e) {
            log(SambarAPI.LOG_ERROR, "NoClassDefFoundError: " + servletName + " - " + e.toString());
            return null;
        } catch (ClassNotFoundException e) {
            log(SambarAPI.LOG_ERROR, "ClassNotFoundException: " + servletName + " - " + e.toString());
            return null;
        } catch (ClassFormatError e) {
            log(SambarAPI.LOG_ERROR, "ClassFormatError: " + servletName + " - " + e.toString());
            return null;
        } catch (IllegalAccessException e) {
            log(SambarAPI.LOG_ERROR, "IllegalAccessException: " + servletName + " - " + e.toString());
            return null;
        } catch (InstantiationException e) {
            log(SambarAPI.LOG_ERROR, "InstantiationException: " + servletName + " - " + e.toString());
            return null;
        } catch (ClassCastException e) {
            log(SambarAPI.LOG_ERROR, "ClassCastException: " + servletName + " - " + e.toString());
            return null;
        } catch (Exception e) {
            log(SambarAPI.LOG_ERROR, "Exception: " + servletName + " - " + e.toString());
            return null;
        }
        // The entry is cached before init() runs, with one reference counted for this caller, and
        // dropped again if init() fails.
        if (cacheServlet) {
            // Stored under the class name when a mapping was resolved, which is why the recheck
            // above uses that key.
            entry = new ServletEntry();
            entry.count = 1;
            entry.servlet = servlet;
            servletHash.put(servletName, entry);
        }

        try {
            servlet.init(
                new SambarConfig(javaeng, this, servletName, config));
            return servlet;

        } catch (ServletException e) {
            log(SambarAPI.LOG_ERROR, "ServletException: " + servletName + " - " + e.toString());
            if (cacheServlet)
                servletHash.remove(servletName);
            return null;
        } catch (ClassCastException e) {
            log(SambarAPI.LOG_ERROR, "ClassCastException: " + servletName + " - " + e.toString());
            if (cacheServlet)
                servletHash.remove(servletName);
            return null;
        } catch (Exception e) {
            log(SambarAPI.LOG_ERROR, "Exception: " + servletName + " - " + e.toString());
            // Only this catch-all branch logs the full stack trace.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            log(SambarAPI.LOG_ERROR, "---------: " + sw.toString());
            if (cacheServlet)
                servletHash.remove(servletName);
            return null;
        }
    }
	
    /**
     * Always uses the cache and no connection, so web.xml name mappings are not applied.
     */
    public synchronized Servlet getServlet(String servletName) throws ServletException {
        // servlet is cached 
        return getServlet(null, servletName, null, true);
    }

    public Servlet getGenericServlet() {
        return genericServlet;
    }
	
    public void setGenericServlet(Servlet defaultServlet) {
        this.genericServlet = defaultServlet;
    }
	
    // deprecated
    public Enumeration getServlets() 
    {
        return emptyVector.elements();
    }

    // deprecated
    public Enumeration getServletNames() {
        return emptyVector.elements();
    }

    public synchronized void destroyServlet(String servletName) {
        destroyServlet(servletName, false);
    }
    // destroy only when no references remain, unless forced
    public synchronized void destroyServlet(String servletName, boolean force) { 
        if (servletName == null)
            return;
        ServletEntry servlet = (ServletEntry) servletHash.get(servletName);
        if (servlet == null) {
            return;
        }
        
        if (!force) {
            servlet.count--;
            if (servlet.count > 0) {
                return;
            }
        }
        try {
            servlet.servlet.destroy();
            // Removed only after destroy() returns normally, so an entry whose destroy() throws
            // stays cached.
            servletHash.remove(servletName);
        } catch (Exception e) {
            log(SambarAPI.LOG_WARN, "Servlet '" + servletName + "' destroy failure - " + e.toString());
        }
    }

    private void destroyServlets() {
        int i = 0;
        // Keys are copied first because each destroyServlet call removes its entry from
        // servletHash.
        String[] keys = new String[servletHash.size()];

        for (Enumeration e = servletHash.keys(); e.hasMoreElements(); ) {
            keys[i++] = (String) e.nextElement();
        }
        try {
            while (i > 0) {
                i--;
                destroyServlet(keys[i], true);
            }
        } finally {
            // Clears the cache even when an error escapes, including entries whose destroy()
            // threw.
            servletHash.clear();
        }
    }

    public synchronized HttpSession getSession(String id) {
        // An unknown id returns null; a null id makes Hashtable.get throw NullPointerException.
        SambarSession s = (SambarSession) sessionHash.get(id);
        if (s != null) {
            s.access();
        }
        return s;
    }

    public synchronized SambarSession createSession(SambarConnection request) {
        // Each new session gets the current sessionTimeout, so a later change affects only
        // sessions created after it.
        SambarSession session = new SambarSession(getIdentifier(), this, sessionTimeout);
        sessionHash.put(session.id, session);
     
        // call session listeners
        listeners.sessionStart(session);

        // The cookie is added for top-level requests, or for nested ones while headers are still
        // unsent.
        if (request.getRequestLevel() == 1 ||  !request.wasHeaderSent()) {
            // set JAVAENGID (cookie only for original requests)
            Cookie c = new Cookie(SambarAPI.SESSION_ID,session.id);
            c.setPath("/");
            request.addCookie(c);
        }
        return session;
    }

    public synchronized void removeSession(SambarSession s) {
        // Listeners see the session before its id leaves sessionHash.
        listeners.sessionStop(s);
        sessionHash.remove(s.id);
    }

    private static synchronized String getIdentifier() {
        // An id has the form "<random hex>-<milliseconds>-<counter>", so the counter keeps ids
        // distinct even if the random and time parts repeat.
        return Long.toHexString(random.nextLong())
            + "-" + Long.toString(System.currentTimeMillis())
            + "-" + (++sessionCount) ;
    }

    private synchronized String getIdentifier(String hint) {
        if (hint != null) {
            return getIdentifier() + "-" + hint;
        } else {
            return getIdentifier();
        }
    }

    public synchronized Enumeration getIds() {
        // Copies the keys, so callers enumerate a snapshot that later session changes do not
        // alter.
        Vector v = new Vector();
        Enumeration e = sessionHash.keys();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        return v.elements();
    }

    public Set getResourcePaths(String s){
    	//returning empty set
    	return Collections.EMPTY_SET;
    }

    public String getServletContextName(){
    	return null;
    }
    
    // check for session timeout 
    public void run() {
        long now;

        while (true) {
            try {
                // Sleeps 60 to 3600 seconds per cycle after clamping; an interrupt only starts the
                // next scan early.
                Thread.sleep((long) sessionCheckFrequency * 1000);
            } catch (InterruptedException ex){/*do nothing*/}

            Enumeration e = sessionHash.elements();
            now = System.currentTimeMillis();

            while (e.hasMoreElements()) {
                SambarSession s = (SambarSession) e.nextElement();
                synchronized (s) {
                    // The timeout is in seconds and times in milliseconds: with 7200 seconds, a
                    // session idle for more than 7,200,000 ms is invalidated.
                    if ((now - s.lastAccessTime) > (long) s.getMaxInactiveInterval() * 1000) {
                        try {
                            // could be already invalidated 
                            s.invalidate();
                        } catch (IllegalStateException ise) { }
                    }
                }
            }
        }
    }
}
