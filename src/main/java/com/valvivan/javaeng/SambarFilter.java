/*
 * Holds one servlet filter's setup and lifecycle: its name, class name, init parameters and the
 * URL path specs it is mapped to. addPathSpec and setInitParameter fill it in, and start() then
 * loads the class through the context's class loader, creates an instance and passes it an inner
 * Config. That Config reads the same name, context and parameters back from this holder. appliesTo
 * matches a request path against the stored specs. stop() destroys the instance and clears the
 * loaded state, so start() can run again.
 */
package com.valvivan.javaeng;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

public class SambarFilter
{
	protected Class fclass=null;
 	protected Map initParams = null;
    	protected Filter filter;
    	protected Config config;
	/**
	 * Keyed by the spec itself, so adding the same spec twice keeps one entry; it stays null until
	 * the first addPathSpec, which is exactly what isMappedToPath tests.
	 */
	protected HashMap pathSpecs=null;
 	protected String name;
	protected String classname;
	protected SambarContext scontext;

    /**
     * Rejects a null or empty name or class name; each message quotes the other value so the bad
     * entry can be identified.
     */
    public SambarFilter( SambarContext scontext,String name, String classname )
    {
        if(name==null || name.length()==0)
	{
            throw new IllegalArgumentException("SambarFilter: No name for "+classname);
        }

        if(classname==null || classname.length()==0)
        {
            throw new IllegalArgumentException("SambarFilter: No classname for "+name);
        }

        this.name = name;
        this.classname = classname;
	this.scontext=scontext;
    }

    public String getName()
    {
        return name;
    }

   public void addPathSpec(String pathSpec)
    {
        if (pathSpecs == null){
	    pathSpecs = new HashMap();
	}
        pathSpecs.put(pathSpec, pathSpec);
    }

    public boolean isMappedToPath()
    {
        return pathSpecs != null;
    }

	public boolean appliesTo(String path) {
		int last_slash;
		if (pathSpecs == null) {
			scontext.log("pathspecs == null");
			return false;
		}

		if (path == null) {
			scontext.log("path == null");
			return false;
		}

		for (Iterator chk_paths = pathSpecs.values().iterator();
			chk_paths.hasNext();
			) {
			String chk_path = (String) chk_paths.next();
			if (chk_path.equals(path)) {
				return true;

			} else if ((chk_path.equals("/*") || chk_path.equals("*"))) {
				//mapped to all
				return true;

			} else if (chk_path.endsWith("/*")) {
				//mapped to relative dir
				String my_part = chk_path.substring(0, chk_path.length() - 2);
				String your_part = path;
				String uplevel_part = your_part;
				boolean match_my_part_your_part = false;
				while (true) {
					match_my_part_your_part = my_part.equals(uplevel_part);
					if (match_my_part_your_part) {
						break;
					}
					last_slash = uplevel_part.lastIndexOf('/');
					if (last_slash < 0) {
						break;
					}
					uplevel_part = uplevel_part.substring(0, last_slash);
				}

				if (match_my_part_your_part) {
					return true;
				}

			} else if (chk_path.startsWith("*.")) {
				//mapped to ext
				last_slash = path.lastIndexOf('/');
				int last_dot = path.lastIndexOf('.');
				// A slash must exist and the dot must come after it: "/a/b.jsp" yields "jsp",
				// while "/a.b/c" and "b.jsp" are skipped.
				if (last_slash < 0 || last_dot <= last_slash) {
					continue;
				}
				String your_ext = path.substring(last_dot + 1);
				if (!chk_path.equals("*." + your_ext)) {
					continue;
				}
				return true;
			}

		}

		return false;
	}
	
	public void setInitParameter(String name,String value)
    {
        if (initParams==null){
	   initParams=new HashMap(3);
	}
        initParams.put(name, value);
    }
    
   public String getInitParameter(String name)
    {
        if (initParams == null){
            return null;
        }
        return (String)initParams.get(name);
    }

    public Enumeration getInitParameterNames()
    {
        if (initParams == null){
            return Collections.enumeration(Collections.EMPTY_LIST);
        }
        return Collections.enumeration(initParams.keySet());
    }

     public void start() throws Exception {
   	 scontext.log("Initialzing filter '" + name + "'");
		// The class is resolved by the context's class loader, not by the loader of this class.
		fclass = scontext.getClassLoader().loadClass(classname);

		// On a type mismatch fclass is reset and no instance is created, so filter stays null.
		if( !Filter.class.isAssignableFrom(fclass)){
			fclass=null;
		      throw new IllegalStateException("Servlet class " + classname + " is not a javax.servlet.Filter");
		}
		filter=(Filter)fclass.newInstance();
		config = new Config();
		 // init gets the inner Config, whose getters read this holder's name, context and
		 // parameters when called, so parameters should be set before start().
		 filter.init( config);
	}	

    public void stop()
    {   if (filter!=null){
	filter.destroy();
	}
        filter=null;
        config=null;
        fclass=null;
    }

     public Filter getFilter()
    {
        return filter;
    }
    
    class Config implements FilterConfig {


        public String getFilterName() {
            return name;
        }

        public ServletContext getServletContext() {
            return scontext;
        }
        
        public String getInitParameter(String param) {
            return SambarFilter.this.getInitParameter(param);
        }

        public Enumeration getInitParameterNames() {
            return SambarFilter.this.getInitParameterNames();
        }

    }
}
