package com.garneria.js;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.garneria.generic.ui.ApplicationUserInterface;
import com.garneria.gentest.Hooks;

/**
 * Android version over a WebView. The script and the edit-field check always run on the UI thread.
 */
public class JavascriptInterfaceBundleImp extends JavascriptInterfaceBundle {

	private WebView browser;
	private Activity activity;
	private boolean canInvoke;
	private Object invokeLock;
	
	public JavascriptInterfaceBundleImp(ApplicationUserInterface appUser) {	
		canInvoke = true;
		invokeLock = new Object();
		init(appUser);
	}

	protected void doBrowserRegistration(String jsName, Object interfaceImp) throws Exception {
		browser.addJavascriptInterface(interfaceImp, jsName);
	}

	protected void doInvoke(final String js) {
		// On the UI thread, the call is made directly. Posting and waiting here would block the
		// thread the posted Runnable needs.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()){	
			Hooks.getInstance().uiDebug("Invoking javascript already on UI thread: " + js);
			browser.loadUrl("javascript:" + wrapInTryCatch(js));
		} else {
			// The lock is held while posting, and wait releases it. So the UI Runnable can notify
			// only after this thread waits, and callers run one at a time.
			synchronized(invokeLock){
				Hooks.getInstance().uiDebug("Invoking javascript from the UI thread: " + js);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						browser.loadUrl("javascript:" + wrapInTryCatch(js));
						synchronized(invokeLock){
							invokeLock.notify();
						}
					}
				});
				try {
					invokeLock.wait();	
				} catch (InterruptedException e) {
					Hooks.getInstance().e("Caught invoking javascript", e);
				}
				Hooks.getInstance().uiDebug("Javascript invoke has been completed");
				
			}
		}
	}
	
	protected boolean canInvoke(){
		//we can not invoke while the user is editing a text field in the page
		//return false if the user is interrupting
		if (Looper.getMainLooper().getThread() == Thread.currentThread()){	
			Hooks.getInstance().uiDebug("Invoking javascript exec check already on the UI thread");
			WebView.HitTestResult hitTest = browser.getHitTestResult();
			// While the user edits a text field in the page, JS is refused.
			if (hitTest != null && hitTest.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) {
				//don't allow execution of JS, user is working in the UI
				canInvoke = false;
			} else {
				canInvoke = true;
			}
		} else {
			synchronized(invokeLock){
				Hooks.getInstance().uiDebug("Invoking javascript exec check from the UI thread");
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// On the UI thread this call takes the first branch and sets the canInvoke
						// field, which the waiting thread reads once notified.
						canInvoke(); //run on the UI thread
						synchronized(invokeLock){
							invokeLock.notify();
						}
					}
				});
				try {
					invokeLock.wait();	
				} catch (InterruptedException e) {
					Hooks.getInstance().e("Caught in javascript exec check", e);
				}
			}
		}
		
		return canInvoke;
	}
	
	/**
	 * Arguments that are not a WebView and an Activity are rejected. This must be called before
	 * any registration or invoke; it starts the runner thread.
	 */
	public void setNativeBrowser(Object nativeBrowser, Object app) {
		if (!(nativeBrowser instanceof WebView)){
			throw new IllegalArgumentException("Given " + nativeBrowser.getClass().getName() + ", expecting WebView");
		}
		browser = (WebView)nativeBrowser;
		if (!(app instanceof Activity)){
			throw new IllegalArgumentException("Given " + app.getClass().getName() + ", expecting Activity");
		}
		activity = (Activity)app;
		new Thread(this).start();
	}

}
