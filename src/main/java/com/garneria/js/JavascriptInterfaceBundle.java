/*
 * Holds named bridge objects for a browser page and a queue of JavaScript snippets run by a single
 * runner thread. init installs the static instance and the queue, and invokeJavascript queues a
 * snippet and wakes the runner. Whenever the platform subclass says scripts may run now, the
 * runner drains the queue and hands all snippets to doInvoke as one string. When scripts may not
 * run, callbacks are marked disabled and snippets wait until setCallbacksEnabled(true) or a later
 * invoke wakes the runner. close notifies every bridge and clears the instance and the queue; the
 * runner stops once it next finds scripts may run and sees the cleared queue.
 */
package com.garneria.js;

import com.garneria.event.EventDispatcher;
import com.garneria.generic.ui.ApplicationUserInterface;
import com.garneria.gentest.Hooks;
import com.garneria.js.functionality.AudioServicesImp;
import com.garneria.js.functionality.NativeUtilsImp;
import com.garneria.sync.events.BrowserEvents;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class JavascriptInterfaceBundle implements
		BrowserEvents.Listener, Runnable {
	
	/**
	 * This is set by init and cleared by close; InternalWorker reads it through getInstance and
	 * skips invoking when it is null.
	 */
	protected static JavascriptInterfaceBundle instance = null; 
	
	protected ApplicationUserInterface appUi;
	
	private Hashtable interfaces;
	
	protected abstract void doBrowserRegistration(String jsName, Object interfaceImp) throws Exception;
	protected abstract void doInvoke(String js);
	protected abstract boolean canInvoke();
	public abstract void setNativeBrowser(Object nativeBrowser, Object app);
	
	private Vector execQueue;
	private boolean processingQueue;
	private boolean ignoreNextWait;
	
	protected boolean callbacksEnabled = true;
	
	protected JavascriptInterfaceBundle(){
		appUi = null;
		interfaces = new Hashtable();
	}
	
	/**
	 * This sets the static instance that getInstance returns. The runner thread is started by
	 * setNativeBrowser, once there is a browser to run scripts in.
	 */
	protected void init(ApplicationUserInterface appUser){
		instance = this;
		appUi = appUser;
		ignoreNextWait = false;
		processingQueue = true;
		execQueue = new Vector();
	}
	
	public static JavascriptInterfaceBundle getInstance(){
		return instance;
	}
	
	public synchronized void setCallbacksEnabled(boolean enable){
			
		if (callbacksEnabled && !enable){
			Hooks.getInstance().uiDebug("Disabling javascript callbacks");
		} else if (!callbacksEnabled && enable){
			Hooks.getInstance().uiDebug("Enabling javascript callbacks");
		}
			
		callbacksEnabled = enable;
		// This uses the same handshake as the runner loop: it notifies a waiting runner, or, if
		// the runner is mid-pass, makes it skip its next wait so it rescans.
		if (enable){
			if (!processingQueue){
				notify();
			} else
				ignoreNextWait = true;
		}

	}
	
    public synchronized void invokeJavascript(String jsCode){
    	//don't invoke if we are closed
    	if (execQueue != null){
			Hooks.getInstance().uiDebug("Pushing " + jsCode + " onto execQueue");
			execQueue.addElement(jsCode);
			
			// canInvoke is called while holding this lock; a true result re-enables callbacks even
			// after setCallbacksEnabled(false).
			if (callbacksEnabled || canInvoke()){
				callbacksEnabled = true;
				if (!processingQueue){
					notify();
				} else
					ignoreNextWait = true;
			} else {
				Hooks.getInstance().uiDebug("Callbacks are currently disabled, will execute JS when enabled");
			}
    	}
    }
    
    
  public String wrapInTryCatch(String js){return "try{" + js + "}catch(e){NativeUtils.log('Error in invoke: ' + e);}";}    
  
  public void addDefaults(){
      registerInterface("NativeUtils", new NativeUtilsImp(appUi));
      registerInterface("AudioServices", new AudioServicesImp(appUi));
      EventDispatcher.getInstance().registerEventListener(this);
  }

  public void registerWithBrowser() throws Exception{
	Enumeration keys = interfaces.keys();
	// Each bridge is told it is registered right after its own registration, in the table's
	// unspecified key order.
	while(keys.hasMoreElements()){
		Object currKey = keys.nextElement();
		doBrowserRegistration(currKey.toString(), interfaces.get(currKey));
		JavascriptInterface curr = (JavascriptInterface)interfaces.get(currKey);
		curr.onRegisteredWithBrowser();
	}
  }
  
  
  public void close(){
	  
	Enumeration keys = interfaces.keys();
	while(keys.hasMoreElements()){
		Object currKey = keys.nextElement();
		JavascriptInterface curr = (JavascriptInterface)interfaces.get(currKey);
		curr.onClose();
	}
	  
	EventDispatcher.getInstance().deregisterEventLister(this);
	
	instance = null;
	synchronized(this){
		// A null queue marks the bundle closed: invokeJavascript then drops scripts, and the
		// runner breaks out of its loop.
		execQueue = null;
	    if (!processingQueue){
	    	notify();
	    } else
	    	ignoreNextWait = true;
	}
	
  }
  
  
  public void run(){
	  Vector run = new Vector();
	  while(true){
		  if (canInvoke()){
			callbacksEnabled = true;
			synchronized(this){
				if (execQueue == null){break;} //closed
				if (callbacksEnabled){
					for (int i = 0; i < execQueue.size(); i++){
						run.addElement(execQueue.elementAt(i));
					}
					execQueue.removeAllElements();
				}
			}
			Hooks.getInstance().uiDebug(run.size() + " blocks of JS code to execute");
			StringBuffer sb = new StringBuffer();
			// Example: queued "a()" and "b();" become
			// "try{a();}catch(e){...}try{b();}catch(e){...}", so one failing snippet does not stop
			// the rest.
			for (int i = 0; i < run.size(); i++){
				String jsCode = run.elementAt(i).toString();
				if (!jsCode.endsWith(";")){
					jsCode = jsCode + ";";
				}
				sb.append(wrapInTryCatch(jsCode));
			}
			run.removeAllElements();
			
			if (sb.length() > 0){
				String invoke = sb.toString();
				Hooks.getInstance().uiDebug("Invoking javascript: " + invoke);
				doInvoke(invoke);
			}
		  } else {
			  // The runner then waits; scripts stay queued until a wake-up finds invoking allowed.
			  callbacksEnabled = false;
		  }
				
		  synchronized(this){
		  		if (!ignoreNextWait){
					processingQueue = false;
					try {
						wait();
					} catch (InterruptedException e) {
						//do nothing
					}
		  		}
				ignoreNextWait = false;
				processingQueue = true;
			}
	  }
  }

	public void registerInterface(String jsName, Object interfaceImp){
		// A null implementation also fails here, with a NullPointerException from getClass. A name
		// already in use is replaced.
		if (!(interfaceImp instanceof JavascriptInterface)){
			throw new IllegalArgumentException("Given " + interfaceImp.getClass().getName() + ", expecting JavascriptInterface");
		}
		interfaces.put(jsName, interfaceImp);
	}
	
	public void removeInterface(String jsName){
		if (interfaces.containsKey(jsName)){
			interfaces.remove(jsName);
		}
	}

	public String getListenerName() {
		return getClass().getName();
	}

	public void onPageLoaded(Object nativeHandlerRef) {
		if (appUi!=null)appUi.registerMenuItems();
	}

	public void onPageError(Object nativeHandlerRef) {}
  
  
}
