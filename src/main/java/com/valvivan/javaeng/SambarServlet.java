package com.valvivan.javaeng;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Implements a servlet deployed through deployment descriptor.
 */

public class SambarServlet
{

   protected Servlet servlet = null;
   protected SambarServlet.Config config = null;  // the ServletConfig
 protected Map initParams = null;
   protected String name;
   protected String classname;
   protected boolean loadOnStartup = false;
 /**
  * Each key equals its value, so the map serves as a set, and adding a spec twice leaves a single
  * entry.
  */
 protected HashMap pathSpecs = null;
   protected SambarContext scontext;

   public SambarServlet (SambarContext scontext, 
                         String name, 
                         String classname) {
      if (name == null || name.length() == 0)
         throw new IllegalArgumentException ("SambarServlet: No name for " 
                                             + classname);
      if (classname == null || classname.length() == 0)
         throw new IllegalArgumentException ("SambarServlet: No classname for " 
                                             + name);
      this.name = name;
      this.classname = classname;
      this.scontext = scontext;
   }
   
   
   /** Get the Name of the servlet.
    * @return name
    */
   public String getName()
   {
      return name;
   }
   
   
    /** Get the Class of the servlet.
     * @return class
     */
    public String getClassName()
    {
	return classname;
    }
    
    
    public void addPathSpec (String pathSpec) {
      if (pathSpec==null || pathSpec.length()==0)
         return;
      if (pathSpecs==null)
         pathSpecs=new HashMap();
      if (pathSpec.charAt(0)=='/')
         pathSpec=pathSpec.substring(1);
      pathSpecs.put (pathSpec,pathSpec);
   }
   
   public boolean isMappedToPath() {
      return (pathSpecs != null);
   }

    public void setLoadOnStartup (boolean loadOnStartup) {
	this.loadOnStartup=loadOnStartup;
    }

 public boolean appliesTo (String path)
 {
  if (pathSpecs==null) {
   scontext.log ("pathspecs == null");
   return false;
  }
  if (path==null) {
   scontext.log ("path == null");
   return false;
  }
  Iterator it = pathSpecs.values().iterator();
  while (it.hasNext()) {
   String pathSpec = (String) it.next();
   if (pathSpec.equals(path)) {
    return true;
   }
   // Prefix match on whole segments: spec "app" matches "app/x" but not "apple", since the
   // character after the prefix must be '/'.
   if ((path.startsWith(pathSpec) && path.charAt(pathSpec.length())=='/')) {
    return true;
   }
   int blastindex;
   String lpath;
   String lspec;
   if (!pathSpec.equals("/*") && !pathSpec.equals("*")) {
     if ( pathSpec.endsWith ("/*")) {
       lpath=path;
       while (!pathSpec.equals(lpath+"/*")) {
         blastindex=lpath.lastIndexOf('/');
         if (blastindex<0)
           break;
           lpath=lpath.substring(0,blastindex);
       }
       if (pathSpec.equals(lpath+"/*")) {
         return true;
       }
     }
   } else {
     return true;
   }
   if (pathSpec.startsWith("*.")) {
     int suffixindex = path.lastIndexOf('/');

     int extindex=path.lastIndexOf('.');

     // The extension must follow the last '/', if any, so "dir/x.jsp" and "x.jsp" match "*.jsp"
     // but "x.d/page" does not.
     if (extindex>suffixindex) {
       String suffixPathSpec = "*."+path.substring(extindex+1);
       if (pathSpec.equals(suffixPathSpec)) {
         return true;
       }
     }
   }
  }
  return false;
 }

 /**
  * Returns the part of path after the matched prefix, including its leading '/', or null on an
  * exact match, on no match, or for "*" and suffix specs. Specs are tried in the map's iteration
  * order, so the first one that matches decides.
  */
 public String getPathInfo (String path)
 {
  if (pathSpecs!=null && path!=null) {
   Iterator it = pathSpecs.values().iterator();
   while (it.hasNext()) {
    String pathSpec = (String) it.next();
    if (pathSpec.equals(path)) {
     return null;
    }
    if ((path.startsWith(pathSpec) && path.charAt(pathSpec.length())=='/')) {
     return path.substring(pathSpec.length());
    }
    String lpath;
    if ( pathSpec.endsWith ("/*")) {
      lpath=path;
      while (!pathSpec.equals(lpath+"/*")) {
        int blastindex=lpath.lastIndexOf('/');
        if (blastindex<0)
          break;
          lpath=lpath.substring(0,blastindex);
      }
      if (pathSpec.equals(lpath+"/*") && path.length()>lpath.length())
        return path.substring(lpath.length());
    }
   }  
  }
  return null;
 }

    public void setInitParameter(String name,String value) {
	if (initParams==null)
  {
   // The map is created on the first parameter, so a servlet with no parameters keeps it null, and
   // the readers below check for that.
   initParams=new HashMap(3);
  }
	initParams.put(name,value);
    }
    public String getInitParameter(String param) {
	if (initParams==null)
       return null;
	return (String)initParams.get(param);
    }
    
    public Enumeration getInitParameterNames() {
	if (initParams==null)
	    return Collections.enumeration(Collections.EMPTY_LIST);
	return Collections.enumeration(initParams.keySet());
    }


    public void start()
         throws Exception
    {
	if (loadOnStartup)
	{
	    scontext.log ("Initialzing servlet '" + name + "'");
	    scontext.getClassLoader();
	    config = new Config();

	    // The context builds an instance of classname configured with config; a null result is
	    // taken to mean the class could not be loaded, and start fails.
	    servlet = scontext.getServlet (null, classname, config, false);
	    if (servlet == null)
		throw new IllegalStateException ("Servlet class " + classname + " was not found.");
	}
    }
    
    public void stop()
    {
	if (servlet!=null)
	{
	    servlet.destroy();
	    // Clearing both fields makes a second stop do nothing; a later start creates a new
	    // instance only when loadOnStartup is set.
	    config=null;
	    servlet=null;
	}
    }

  /**
   * An inner class rather than a snapshot, so init parameters added after start still show through
   * to the servlet.
   */
  class Config implements ServletConfig
  {
    public String getServletName()
    {
      return SambarServlet.this.name;
    }
        
    public ServletContext getServletContext()
    {
      return SambarServlet.this.scontext;
    }

    public String getInitParameter(String param)
    {
      return SambarServlet.this.getInitParameter(param);
    }

    public Enumeration getInitParameterNames()
    {
      return SambarServlet.this.getInitParameterNames();
    }
  }
}
