/*
 * Activity that hosts a full-screen WebView with JavaScript, DOM storage and databases enabled,
 * connects it to the JavaScript bridge, and turns action items pushed from the page into the
 * options menu and hard-key handlers. onCreate builds the view, registers the bridge and loads
 * either loadUrl or the testing address. The page then calls updateMenuItems and
 * updateButtonBehaviour, and registerMenuItems refreshes the menu. A static instance field exposes
 * the live activity until onDestroy clears it. Subclasses add their own interfaces through
 * addCustomJavascript.
 */
package com.garneria.generic.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garneria.generic.nativeui.ItemAction;
import com.garneria.generic.nativeui.NativeCallItemImp;
import com.garneria.gentest.Hooks;
import com.garneria.js.JavascriptInterfaceBundle;
import com.garneria.js.JavascriptInterfaceBundleImp;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class BrowserActivity extends Activity implements ApplicationUserInterface {

	/**
	 * When the system property is set it replaces the default start page; it is read once, when
	 * the class loads.
	 */
	public static String TESTING_ADDRESS = System.getProperty("sattrack.testing", "http://10.1.1.73/JD");

	public static BrowserActivity instance; 
	protected boolean canUseMenu;
	/**
	 * Menu item ids are indexes into this vector, so its order must stay the same between building
	 * the menu and handling a selection.
	 */
	protected Vector menuItems; // TODO: could be a bottleneck -- have a master hashtable to look up menu items
	protected Hashtable hardkeyItems;
	private JavascriptInterfaceBundle jsImps;
	protected String loadUrl = null;

	private CustomJSWebView browser;
	private BrowserLayoutWatcher layoutWatcher;

	public WebView getBrowser() {
		return browser;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The menu stays empty until registerMenuItems sets this flag.
		canUseMenu = false;
		instance = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		browser = new CustomJSWebView(this);
		layoutWatcher = new BrowserLayoutWatcher();
		browser.getViewTreeObserver().addOnGlobalLayoutListener(layoutWatcher);
		setContentView(browser);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setDomStorageEnabled(true);
		browser.getSettings().setAppCacheEnabled(true);
		browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		browser.getSettings().setDatabaseEnabled(true);
		browser.getSettings().setDatabasePath("/data/data/"
				+ browser.getContext().getPackageName() + "/databases/");

		browser.getSettings().setLightTouchEnabled(true);
		browser.setWebViewClient(new BrowserClient());

		browser.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Hooks.getInstance().uiDebug("WebView Javascript console: " + consoleMessage.message());

				return super.onConsoleMessage(consoleMessage);
			}

		});

		// The bridge is set up and passed to subclasses before registerWithBrowser, so that any
		// interfaces a subclass adds are included in the registration.
		jsImps = new JavascriptInterfaceBundleImp(this);
		jsImps.setNativeBrowser(browser, this);
		jsImps.addDefaults();
		addCustomJavascript(jsImps);
		// Ignore register failures
		try {
			jsImps.registerWithBrowser();
		} catch (Exception e) {

		}

		// A subclass must set loadUrl before this method runs for it to take effect; otherwise the
		// testing address is loaded.
		if (loadUrl != null)
			browser.loadUrl(loadUrl);
		else
			browser.loadUrl(TESTING_ADDRESS);

		super.onCreate(savedInstanceState);
	}

	protected boolean canUseMenu() {
		return canUseMenu;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// Re-enables and invalidates the menu after it closes, so the next opening rebuilds it
		// from the current items.
		registerMenuItems();
	}

	public void registerMenuItems() {
		canUseMenu = true;
		try {
			// Looked up by reflection; not available on every platform version
			Method m = Activity.class.getMethod("invalidateOptionsMenu");
			if (m != null)
				m.invoke(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (canUseMenu() && menuItems != null) {
			menu.clear();
			Enumeration e = menuItems.elements();
			// Each ACTION_NONE item starts a new group instead of adding an entry, but every item
			// uses up an id. For example, items [A, none, B] give A group 0 id 0 and B group 1 id
			// 2, so each id stays equal to the item's index in the vector.
			int group = 0;
			int id = 0;
			while (e.hasMoreElements()) {
				ItemAction item = (ItemAction) e.nextElement();
				if (item instanceof NativeCallItemImp)
					((NativeCallItemImp) item).setOwningActivity(this);

				// Todo update for conditionals (e.g. dictate bold by adding it
				// to group/id)
				// TODO: store resource id rather then generated group/id
				if (item.getType() == ItemAction.ACTION_NONE)
					group++;
				else
					menu.add(group, id, id, item.getTitle());
				id++;
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// TODO: implement help menu

		if (menuItems != null && item.getItemId() < menuItems.size()) {
			ItemAction selected = (ItemAction) menuItems.elementAt(item.getItemId());
			selected.performAction();
		}
		return super.onOptionsItemSelected(item);
	}

	public void updateMenuItems(Vector items) {
		menuItems = items;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onDestroy() {
		// Detaches the layout listener, closes the bridge and blanks the page before dropping the
		// static reference.
		browser.getViewTreeObserver().removeGlobalOnLayoutListener(layoutWatcher);
		jsImps.close();
		browser.loadUrl("about:blank");
		instance = null;
		super.onDestroy();
	}

	// These are the native controls of this screen, e.g. drive in code,
	// back...
	@Override
	public void updateButtonBehaviour(Hashtable pairs) {
		// Todo: update the behaviour of s.p loaded buttons
		// (specifically back, volume and trackball)

		hardkeyItems = pairs;
	}

	@Override
	public void addCustomJavascript(JavascriptInterfaceBundle jsBundle) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is mapped, to the "back_key" entry. A handled key returns true so the
		// system does not also act on it, and keys without an entry fall through to the default
		// handling.
		String key = null;
		// Hook keys defined in this hashtable
		if (hardkeyItems != null) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				key = "back_key";
				break;

			}

			if (key != null && hardkeyItems.containsKey(key)) {
				ItemAction action = (ItemAction) hardkeyItems.get(key);
				if (action instanceof NativeCallItemImp)
					((NativeCallItemImp) action).setOwningActivity(this);
				action.performAction();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Once this runs, the menu is no longer rebuilt until registerMenuItems is called again.
	 */
	public void exit() {
		canUseMenu = false;
	}

	public void activate() {
		// Event triggered when the tab is activated
	}

	public void deactivate() {
		// Event triggered when the tab is deactivated
	}

}
