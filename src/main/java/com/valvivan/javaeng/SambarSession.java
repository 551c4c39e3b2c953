/*
 * Keeps one client session's attributes in a Hashtable together with its id, creation and
 * last-access times and inactivity limit. Most accessors call checkState first, so they throw
 * IllegalStateException after invalidate; getId, getLastAccessedTime, getMaxInactiveInterval and
 * isValid still answer. Storing and removing values notifies values that implement
 * HttpSessionBindingListener. invalidate unbinds every listener value and then removes the session
 * from its context. access records each request's time and clears the new flag.
 */
package com.valvivan.javaeng;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/** 
 * Implements a session object.
 *
 */

public class SambarSession implements HttpSession {

   protected long creationTime;
   protected long lastAccessTime;
   /**
    * Seconds, as the HttpSession interface defines for this value.
    */
   protected int  inactiveInterval;
   protected String   id;

   private boolean isNew;
   private boolean valid = true;
   private Hashtable sessionData;
   private SambarContext scontext;

   /** Create a new session with the given id:
    */
   public SambarSession (String id,SambarContext scontext, int inactiveInterval) {
      this.id = id;
      this.scontext = scontext;
      this.sessionData = new Hashtable();
      this.creationTime = System.currentTimeMillis();
      this.lastAccessTime = creationTime;
      // Stays true until the first call to access().
      this.isNew = true;
      this.inactiveInterval = inactiveInterval;
   }

   public synchronized String getId() {
      return id;
   }
   
   public int getMaxInactiveInterval() {
      return inactiveInterval;
   }
  
   public void setMaxInactiveInterval(int secs) {
     inactiveInterval=secs;
   }

   public synchronized HttpSessionContext getSessionContext() {
      return this.scontext;
   }

   public synchronized long getCreationTime() {
      checkState();
      return creationTime;
   }

   public synchronized long getLastAccessedTime() {
      return lastAccessTime;
   }

   public synchronized void invalidate() {
      checkState();
      // The flag is cleared before the listeners are notified, so a listener that calls a checked
      // method on this session gets IllegalStateException.
      this.valid = false;
      /* Notify session listeners */
      Enumeration names = this.sessionData.keys();
      while (names.hasMoreElements()) {
         Object next = names.nextElement();
         Object value = this.sessionData.get (next);
         if (value instanceof HttpSessionBindingListener)
            ((HttpSessionBindingListener) value).
               valueUnbound (new HttpSessionBindingEvent (this,
                                                          (String) next));
      }
      // The context drops the session only after every listener value has been notified.
      this.scontext.removeSession (this);
   }

    public synchronized void putValue(String name, Object val)
    {
	checkState();
	// Removing first gives an existing listener value valueUnbound before the new one gets
	// valueBound, even when the same object is stored again. A null value only removes.
	this.removeValue (name);
	if (val == null)
	    return;
	sessionData.put (name,val);
	if (val instanceof HttpSessionBindingListener)
	    ((HttpSessionBindingListener) val).
		valueBound (new HttpSessionBindingEvent (this,name));
    }

    public synchronized Object getValue(String name) {
	checkState();
	return sessionData.get (name);
    }

  public synchronized void removeValue(String name) {
    checkState();
    // Removing an absent name returns null, so nothing is notified.
    Object val = sessionData.remove (name);
    if (val instanceof HttpSessionBindingListener) {
      ((HttpSessionBindingListener) val).
        valueUnbound (new HttpSessionBindingEvent (this,name));
    }
  }

  public synchronized String[] getValueNames() {
    checkState();
    Vector names = new Vector();
    Enumeration e = sessionData.keys();
    while (e.hasMoreElements()) {
      names.addElement (e.nextElement());
    }
    // Names come out in the Hashtable's own order, which is unspecified.
    String[] nms = new String[names.size()];
    names.copyInto(nms);
    return nms;
  }


  /** Check to see if this session is new.
   *  @return boolean.
   */
  public synchronized boolean isNew() {
    checkState();
    return this.isNew;
  }


  /** Check to see if this session is valid.
   *  A session is valid until it is invalidated.
   *  @return boolean.
   */
  public boolean isValid() {
    return valid;
  }
  
   public synchronized void access() {
      // Unlike most methods this has no checkState, so it also runs on an invalidated session.
      this.lastAccessTime = System.currentTimeMillis();
      this.isNew = false;
   }

   private void checkState() {
      if (!valid)
         throw new IllegalStateException ("Session "+id+
                                          " has been invalidated.");
   }


  /**
   * The attribute methods delegate to the older value methods, so they share the same state checks
   * and binding notifications.
   */
  public Object getAttribute (String name){
    return getValue (name);
  }

  public Enumeration getAttributeNames(){
    checkState();
    return sessionData.keys();
  }
  public void setAttribute(String name, Object value){
    putValue (name,value);
  }
  public void removeAttribute(String name) {
    removeValue (name);
  }

  public ServletContext getServletContext(){ return this.scontext; }
}
