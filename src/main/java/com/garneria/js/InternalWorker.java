/*
 * Runs queued work items on its own thread, which starts on construction: queueItem appends an
 * item and wakes the thread, which drains the queue, lets the subclass turn each item into
 * JavaScript text, and passes that text to the current JavascriptInterfaceBundle if one exists.
 * The processingQueue and ignoreNextWait flags keep a wake-up that arrives during processing from
 * being lost.
 */
package com.garneria.js;

import java.util.Hashtable;
import java.util.Vector;

public abstract class InternalWorker extends Thread 
{

	protected static final String VAR_EXECTYPE = "exectype";
	protected static final String VAR_CALLBACKID = "callbackid";
	
	private boolean active = true;
	
	private boolean processingQueue = true;
	private boolean ignoreNextWait = false;
	private Vector execItems = new Vector();
	
	protected InternalWorker(){
		this.start();
	}
	
	public synchronized void finish() {
		active = false;
	}
	
	protected Hashtable newItem(Integer call, String callbackId){
			// Hashtable rejects null values, so a null call or callbackId throws
			// NullPointerException.
			Hashtable item = new Hashtable();
			item.put(VAR_EXECTYPE, call);
			item.put(VAR_CALLBACKID, callbackId);
			return item;
	}
	
	protected synchronized void queueItem(Hashtable item){
		execItems.add(item);
		wakeup();
	}
	
	private synchronized void wakeup(){
		if (!processingQueue){
			notify();
		} else
			ignoreNextWait = true;
	}

	public final void run(){
		while(active){
			//get this here so if a new follow on is added we don't block the set
			Vector run = new Vector();
			// The queue is copied and cleared under the lock, so queueItem can keep adding while
			// the copied items run outside it.
			synchronized(this){
				for(int i = 0; i < execItems.size(); i++){
					run.add(execItems.elementAt(i));
				}
				execItems.removeAllElements();
			}
			
			for (int i = 0; i < run.size(); i++){
				Hashtable next = (Hashtable) run.elementAt(i);
				StringBuilder jsCode = new StringBuilder();

				processWorkItem(next, jsCode);
				
				JavascriptInterfaceBundle imp = JavascriptInterfaceBundle.getInstance();
				if (imp != null){
					imp.invokeJavascript(jsCode.toString());
				}
			}
			
			synchronized(this){
				//wait for new items unless some were queued while processing
				if (!ignoreNextWait){
					processingQueue = false;
					if(active){
						try {
							this.wait();
						} catch (InterruptedException e) {
							//do nothing
						}
					}
				}
				ignoreNextWait = false;
				processingQueue = true;
			}
		}
	}
	
	protected abstract void processWorkItem(Hashtable item, StringBuilder jsCode);
	
}
