package com.garneria.sattrack.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garneria.generic.ui.BrowserClient;
import com.garneria.gentest.Hooks;
import com.garneria.sattrack.R;
import com.garneria.sattrack.ws.WebServer;
import com.garneria.sattrack.ws.fajax.Fajaxer;
import com.garneria.sattrack.ws.fajax.HUDInfo;

import java.io.IOException;
import java.util.Vector;

/**
 * Docked fragment to show web views
 * 
 */
public class WebFragment extends Fragment {
	private WebView browser;
	private WebServer ws;

	private boolean pageHasLoaded = false;
	private boolean disableOnPause = false;
	
	public WebFragment() {
		Hooks.getInstance().uiDebug("Constructing new WebFragment instance");
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Hooks.getInstance().uiDebug("Creating view for WebFragment");
    	
		// grab custom home page, if present
		String loadUrl = null;
		if (getActivity().getIntent().hasExtra("HomePage")) {
			loadUrl = getActivity().getIntent().getStringExtra("HomePage");
		}

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        
        // only load things if we need to
        if (loadUrl != null) {
	    	// init internal webserver to provide info to browser
	    	ws = new WebServer(getActivity(), WebServer.WEBSERVER_HUD_PORT);
	    	Vector<Fajaxer> dataProviders = new Vector<Fajaxer>();
	    	dataProviders.add(new HUDInfo(getActivity()));
			try {
				ws.start(dataProviders);
			} catch (IOException e) {
				Hooks.instance.e("Failed to launch WebServer when creating activity", e);
			}
			
			// init html browser and load specified HTML file
			browser = (WebView) view.findViewById(R.id.web_engine);
			browser.getSettings().setJavaScriptEnabled(true);
			browser.getSettings().setDomStorageEnabled(true);
			browser.getSettings().setAppCacheEnabled(true);
			browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			browser.getSettings().setDatabaseEnabled(true);
			browser.getSettings().setDatabasePath("/data/data/" + browser.getContext().getPackageName() + "/databases/");
			browser.getSettings().setLightTouchEnabled(true);
			browser.setWebViewClient(new BrowserClient());
			browser.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					Hooks.getInstance().uiDebug("WebFragment JS console: " + consoleMessage.message());
					return super.onConsoleMessage(consoleMessage);
				}
			});
			browser.addJavascriptInterface(new Object() {
				public void init() {
					pageHasLoaded = true;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							browser.loadUrl("javascript:angular.element(document.body).injector().get('hudInfo').enableUpdates()");
						}
					});

				}
				public void disable() {
					// the disable function from the html does nothing
				}
			}, "hudnative");
			browser.loadUrl(loadUrl);
        }
		
        return view;
	}
    
    @Override
    public void onPause() {
    	Hooks.getInstance().uiDebug("Pausing WebFragment");
    	
		// disable browser updates
		if (browser != null) {
			browser.loadUrl("javascript:angular.element(document.body).injector().get('hudInfo').disableUpdates()");
		}
    	
    	// stop web server
		if (ws != null) {
			ws.stop();
		}
		
		// send userexit broadcast?
		if (disableOnPause) {
			getActivity().sendBroadcast(new Intent("com.garneria.SatTrackActivity.userexit"));
		}

    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	Hooks.getInstance().uiDebug("Resuming WebFragment");
    	
		// rebuild web server if it's not running
		disableOnPause = false;
		if (ws != null && !ws.isAlive()) {
	    	Vector<Fajaxer> dataProviders = new Vector<Fajaxer>();
	    	dataProviders.add(new HUDInfo(getActivity()));
			try {
				ws.start(dataProviders);
			} catch (IOException e) {
				Hooks.instance.e("Failed to launch WebServer when resuming activity", e);
			}
		}
		
		// enable browser updates
		if (browser != null && pageHasLoaded) {
			browser.loadUrl("javascript:angular.element(document.body).injector().get('hudInfo').enableUpdates()");
		}

    	super.onResume();
    }
    
    @Override
    public void onDestroy() {
    	Hooks.getInstance().uiDebug("Destroying WebFragment");
    	
    	if (browser != null) {
    		// remove client and load blank page so that browser releases handles on executing scripts
			browser.setWebViewClient(null);
			browser.loadUrl("about:blank");
		}
    	
    	super.onDestroy();
    }

    /**
     * Whether or not the HTML page has finished loading
     * @return true once the page has called init()
     */
    public boolean hasPageLoaded() {
    	return pageHasLoaded;
    }
    
    /**
     * @return the web view instance
     */
    public WebView getBrowser() {
    	return browser;
    }
}
