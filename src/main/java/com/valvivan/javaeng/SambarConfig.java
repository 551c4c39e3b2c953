package com.valvivan.javaeng;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 *  This class implements the "ServletConfig" for the various 
 *  servlets/filters/taglibs which will access the Sambar Plugin.
 */
class SambarConfig implements ServletConfig {

  /**
   * One empty Vector per config, used only to hand out an empty enumeration.
   */
  public Vector emptyVector;
	protected String servletName;
	protected SambarContext context;
  private long javaeng;
  private ServletConfig extraConfig;
  
  public SambarConfig(long jeng, SambarContext ctx, String name, ServletConfig altConfig) throws RuntimeException {
    javaeng = jeng;
    context = ctx;
    servletName = name;
    extraConfig = altConfig;
    emptyVector = new Vector();
  }
  
	public String getServletName(){
		return servletName;
	}

	public ServletContext getServletContext(){
		return context;
	}

	public String getInitParameter(String name){
    
    //If there is a config supplied in addition to this particular plugin,
    //try to get the parameter from that config first.
    if(extraConfig != null){
      String altConfigParameter = extraConfig.getInitParameter(name);
      if(altConfigParameter != null)
        return altConfigParameter;
    }
    
    //Otherwise, get the init param from the dll
    byte[] raw = SambarAPI.getInitParameter(javaeng,name);
    if(raw == null)
      return null;
		// The bytes are decoded with the platform default charset.
		return new String(raw);
	}

	/**
	 * Names known only to the native side are never listed. Without extraConfig this is always
	 * empty, even when getInitParameter would return a value.
	 */
	public Enumeration getInitParameterNames(){
    //If there is an extra config being used, return that instead
    if(extraConfig != null)
      return extraConfig.getInitParameterNames();
    
    //Otherwise, return an empty enumeration
		return emptyVector.elements();
	}

}
