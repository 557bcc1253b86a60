package com.garneria.generic.ui;

import android.view.ViewTreeObserver;

import com.garneria.js.JavascriptInterfaceBundleImp;

// Enables the JavaScript callbacks once the browser window has been laid out

	public class BrowserLayoutWatcher implements
			ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			JavascriptInterfaceBundleImp.getInstance().setCallbacksEnabled(true);
		}
	}
