/*
 * Loads listener classes by name and sends servlet-context, context-attribute and session
 * lifecycle events to them. initListener creates each instance through the context's class loader
 * and adds it to every list whose interface it implements. start(), stop(), setAttribute,
 * sessionStart and sessionStop then walk those lists, logging any listener's exception and moving
 * on to the next. Lists are created on first use, so a null list means no listener of that kind.
 */
package com.valvivan.javaeng;

import java.util.ArrayList;
import java.util.EventListener;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SambarListeners {

	private SambarContext scontext = null;
	private ArrayList contextListeners = null;
	private ArrayList contextAttributeListeners = null;
	private ArrayList sessionListeners = null;
	private ArrayList sessionAttributeListeners = null;

	public SambarListeners(SambarContext scontext) {
		this.scontext = scontext;
	}

	public void initListener(String listenerClassname) {
		Object inst = null;

		try {
			Class listenerClass = scontext.getClassLoader().loadClass(listenerClassname);
			inst = listenerClass.newInstance();
		} catch (Exception ex) {
			scontext.log(SambarAPI.LOG_ERROR,"SambarListeners failed to load listener '" + listenerClassname + "'");
			return;
		}

		if (!(inst instanceof EventListener)) {
			scontext.log(SambarAPI.LOG_ERROR,"Listener '" + listenerClassname + "' is not an EventListener.");
			return;
		}
		// Each listener joins every list it matches. A class that is both a context and a
		// session listener gets both kinds of events.
		if (inst instanceof ServletContextListener) {
			if (contextListeners == null)
				contextListeners = new ArrayList(3);
			contextListeners.add(inst);
		}
		if (inst instanceof ServletContextAttributeListener) {
			if (contextAttributeListeners == null)
				contextAttributeListeners = new ArrayList(3);
			contextAttributeListeners.add(inst);
		}
		if (inst instanceof HttpSessionListener) {
			if (sessionListeners == null)
				sessionListeners = new ArrayList(3);
			sessionListeners.add(inst);
		} else if (!(inst instanceof ServletContextListener || inst instanceof ServletContextAttributeListener)) {
		scontext.log(SambarAPI.LOG_ERROR,"Listener '" + listenerClassname + "' is not a supported listener type.");
			return;
		}
	}

	/**
	 * Must run before the context stores the new value, because the previous value is read from
	 * scontext here. An old value of null means added, even when the new value is also null; a new
	 * value of null means removed; otherwise it is replaced. The event carries the old value for
	 * removal and replacement and the new value for addition.
	 */
	public synchronized void setAttribute(String name, Object value) {
		if (contextAttributeListeners != null) {
			Object old_value = scontext.getAttribute(name);

			ServletContextAttributeEvent event = 
				new ServletContextAttributeEvent(
					scontext,
					name,
					(old_value != null ? old_value : value));

			for (int i = 0; i < contextAttributeListeners.size(); i++) {
				try {
					ServletContextAttributeListener lis = (ServletContextAttributeListener) contextAttributeListeners.get(i);
					if (old_value == null) {
						lis.attributeAdded(event);

					} else if (value == null) {
						lis.attributeRemoved(event);

					} else {
						lis.attributeReplaced(event);
					}

				} catch (Exception e) {
					scontext.log(SambarAPI.LOG_ERROR,"Failure setting context attribute '"+ name + "' : " + e.toString());
				}
			}
		}
	}

	public synchronized void start() {
		// Start context listeners in order
		if (contextListeners != null) {
			// One event instance is shared by all listeners.
			ServletContextEvent event = new ServletContextEvent(scontext);
			for (int i = 0; i < contextListeners.size(); i++) {
				try {
					ServletContextListener lis
						= (ServletContextListener) contextListeners.get(i);
					lis.contextInitialized(event);
				} catch (Exception e) {
					scontext.log(SambarAPI.LOG_ERROR,"Failure starting context listener : " + e.toString());
				}
			}
		}
	}

	/**
	 * contextDestroyed runs in reverse registration order, so the last listener initialised is the
	 * first torn down; both context lists are then emptied, while session listeners are kept.
	 */
	public synchronized void stop() {
		if (contextListeners != null) {
			ServletContextEvent event = new ServletContextEvent(scontext);
			int i = contextListeners.size();
			while (i-- > 0) {
				try {
					ServletContextListener lis
						= (ServletContextListener) contextListeners.get(i);
					lis.contextDestroyed(event);
				} catch (Exception e) {
					scontext.log(SambarAPI.LOG_ERROR,"Failure starting context listener : " + e.toString());
				}
			}

			contextListeners.clear();
		}
		if (contextAttributeListeners != null)
			contextAttributeListeners.clear();
	}

	/**
	 * Unlike the context methods this one is not synchronized; it builds one event for the given
	 * session and notifies listeners in registration order.
	 */
	public void sessionStart(HttpSession sess) {
		if (sessionListeners != null) {
			HttpSessionEvent event = new HttpSessionEvent(sess);
			for (int i = 0; i < sessionListeners.size(); i++) {
				try {
					HttpSessionListener lis
						= (HttpSessionListener) sessionListeners.get(i);
					lis.sessionCreated(event);
				} catch (Exception e) {
					scontext.log(SambarAPI.LOG_ERROR,"Failure calling session created listener : " + e.toString());
				}
			}
		}
	}

	public void sessionStop(HttpSession sess) {
		if (sessionListeners != null) {
			HttpSessionEvent event = new HttpSessionEvent(sess);
			for (int i = 0; i < sessionListeners.size(); i++) {
				try {
					HttpSessionListener lis
						= (HttpSessionListener) sessionListeners.get(i);
					lis.sessionDestroyed(event);
				} catch (Exception e) {
					scontext.log(SambarAPI.LOG_ERROR,"Failure calling session destroy listener : " + e.toString());
				}
			}
		}
	}

}
