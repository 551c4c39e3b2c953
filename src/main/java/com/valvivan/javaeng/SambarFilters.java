/*
 * Registers servlet and filter holders by name for one context, maps URL path specs to them, and
 * runs each request through the matching filters before the servlet. newServlet and newFilter
 * create holders. mapPathToServlet and mapPathToFilter attach specs and record each holder once in
 * an ordered path list. start() and stop() drive the holders' lifecycles, and handle() builds a
 * per-request Chain that walks the ordered filter list. Mapping a name that was never registered
 * throws IllegalArgumentException.
 */
package com.valvivan.javaeng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SambarFilters 
{
    private SambarContext scontext=null;
    private Map filterMap=null;
    private Map servletMap=null;
    /**
     * Ordered by each filter's first mapping; this is the order in which filters run in the chain.
     */
    private List pathFilters=null;
    private List pathServlets=null;

    public SambarFilters(SambarContext scontext)
    {
	filterMap=new HashMap();
	servletMap=new HashMap();
	pathFilters=new ArrayList();
	pathServlets=new ArrayList();
        this.scontext=scontext;
    }
    
    /**
     * A second call with the same name replaces the map entry.
     */
    SambarServlet newServlet(String name,String classname)
    {
        SambarServlet holder = new SambarServlet(scontext,name,classname);
        servletMap.put(name,holder);
        return holder;
    }

    public SambarServlet getServlet(String name)
    {
        return (SambarServlet)servletMap.get(name);
    }
    
    /**
     * Returns the first mapped servlet, in first-mapping order, whose appliesTo accepts the path,
     * or null if none does.
     */
    public SambarServlet findServlet(String pathInContext)
    {
        for (int i=0;i<pathServlets.size();i++)
        {
            SambarServlet servlet=(SambarServlet)pathServlets.get(i);
            
            if (servlet.appliesTo(pathInContext))
                return servlet;
        }
        return null;
    }

    public SambarServlet mapPathToServlet(String pathSpec,String name)
    {
        SambarServlet holder = (SambarServlet)servletMap.get(name);
        if (holder==null)
            throw new IllegalArgumentException("Unknown servlet :"+name);

        // isMappedToPath turns true only after the first addPathSpec, so a holder enters
        // pathServlets once however many specs it gets.
        if (!holder.isMappedToPath())
            pathServlets.add(holder);
        holder.addPathSpec(pathSpec);
        return holder;
    }
    
    SambarFilter newFilter(String name,String classname)
    {
        SambarFilter holder = new SambarFilter(scontext,name,classname);
        filterMap.put(name,holder);
        return holder;
    }

    public SambarFilter getFilter(String name)
    {
        return (SambarFilter)filterMap.get(name);
    }

    public SambarFilter mapPathToFilter(String pathSpec,String name)
    {
        SambarFilter holder = (SambarFilter)filterMap.get(name);
        if (holder==null)
            throw new IllegalArgumentException("Unknown filter :"+name);

        // Same once-only rule as for servlets: later specs for a filter keep its original position
        // in the chain.
        if (!holder.isMappedToPath()) {
            pathFilters.add(holder);
	}
        holder.addPathSpec(pathSpec);	
        return holder;
    }

    /**
     * Servlets start before filters; a holder that fails is logged and the others still start.
     */
    public synchronized void start()
    {
        if (this.servletMap.size()>0){
	    Iterator iter=servletMap.values().iterator();
	    while(iter.hasNext()){
		SambarServlet servlet=(SambarServlet)iter.next();
                try{
                    servlet.start();
                }   catch(Exception ex){
                    scontext.log(SambarAPI.LOG_WARN,"Failure starting servlet '"+servlet.getName()+"' : "+ex.toString());
                }
	    }
        }

        if (this.filterMap.size()>0){
	    Iterator iter=filterMap.values().iterator();
	    while(iter.hasNext()){
		SambarFilter filter=(SambarFilter)iter.next();
                try{
                    filter.start();
                }   catch(Exception ex){
                    scontext.log(SambarAPI.LOG_WARN,"Failure starting filter '"+filter.getName()+"' : "+ex.toString());
                }
	    }
        }
    }
    
    /**
     * Reverse of start(): filters stop first, then servlets, and each failure is logged without
     * halting the loop.
     */
    public synchronized void stop()
    {
        
        if (this.filterMap.size()>0){
	    Iterator iter=filterMap.values().iterator();
	    while(iter.hasNext()){
		SambarFilter filter=(SambarFilter)iter.next();
                try{
                    filter.stop();
                }   catch(Exception ex){
                    scontext.log(SambarAPI.LOG_WARN,"Failure stopping filter '"+filter.getName()+"' : "+ex.toString());
                }
	    }
        }

        if (this.servletMap.size()>0){
	    Iterator iter=servletMap.values().iterator();
	    while(iter.hasNext()){
		SambarServlet servlet=(SambarServlet)iter.next();
                try{
                    servlet.stop();
                }   catch(Exception ex){
                    scontext.log(SambarAPI.LOG_WARN,"Failure stopping servlet '"+servlet.getName()+"' : "+ex.toString());
                }		
	    }
        }
    }
    
    public void handle(
        String pathInContext,
        Servlet servlet,
        ServletRequest httpRequest, 
        ServletResponse httpResponse)
         throws Exception
    {
        // Tests whether any filter is registered, not whether one is mapped; with registered but
        // non-matching filters the chain still runs and ends by calling the servlet.
        if (filterMap.size()>0)
        {
            // A new Chain per request, because its cursor nextPathFilter changes as the chain
            // advances.
            FilterChain chain= new Chain(pathInContext,servlet);
	    scontext.log(SambarAPI.LOG_TRACE,"SambarFilters chain executing for '"+pathInContext+"'");
            chain.doFilter(httpRequest,httpResponse);
        }
        else
	{
            servlet.service(httpRequest,httpResponse);
	}
    }
    
    private class Chain implements FilterChain
    {
        /**
         * Index of the next pathFilters entry to consider; it only moves forward.
         */
        int nextPathFilter=0;
        String pathInContext;
        List servletFilters;
        Servlet servlet;

        Chain(String pathInContext,Servlet servlet)
        {
            this.pathInContext=pathInContext;
            this.servlet=servlet;
        }

        public void doFilter(ServletRequest httpRequest, 
			     ServletResponse httpResponse)
        throws IOException, ServletException
        {
            // pass to next filter
            while (nextPathFilter<pathFilters.size())
            {
                SambarFilter holder=(SambarFilter)pathFilters.get(nextPathFilter++);
                if (!holder.appliesTo(pathInContext))
                    continue;
                holder.getFilter().doFilter(httpRequest,httpResponse,this);
                return;
            }
            
            // Call servlet
           if (servlet!=null){
	    	servlet.service(httpRequest,httpResponse);
	   }
        }
    }
}
