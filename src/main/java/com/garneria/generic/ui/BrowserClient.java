/*
 * WebViewClient for the hosting browser. It forwards page-finished and load-error events to the
 * test hooks and to the sync controller's browser events, hands tel: and mailto: links to outside
 * activities, and serves requests under a fixed prefix from the app's assets. Both page events
 * re-post themselves every 100 ms on the view until SyncService has created its controller, so
 * they only reach it once it is non-null. browserLoaded is a static flag that each new client
 * resets and the next finished page sets.
 */
package com.garneria.generic.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garneria.generic.SyncService;
import com.garneria.gentest.Hooks;
import com.garneria.trackingcore.TrackingService;

import java.io.IOException;

public class BrowserClient extends WebViewClient {

	@Override
	public void onLoadResource(WebView view, String url) {
		// Sometimes WebView can get into a state where no resources load and
		// there are no console exceptions
		Hooks.getInstance().uiDebug("WebView: onLoadResource - " + url);
		super.onLoadResource(view, url);
	}

	public BrowserClient() {
		browserLoaded = false;
	}

	/**
	 * Shared by all clients. Because each constructor resets it, it reflects only the most
	 * recently created client.
	 */
	public static boolean browserLoaded = false;

	public void onPageFinished(final WebView view, final String url) {

		// Wait until the sync service has created its controller, without holding the UI thread
		if (SyncService.getSyncController() == null) {
			// Retries on the view's thread after 100 ms with the same view and url, and keeps
			// doing so until the controller exists.
			view.postDelayed(new Runnable() {
				public void run() {
					onPageFinished(view, url);
				}
			}, 100);
			return;
		}

		Hooks.getInstance().browserReady(view, url);
		SyncService.getSyncController().getBrowserEvents().onPageLoaded(view);
		browserLoaded = true;
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Hooks.getInstance().uiDebug("WebView: onPageStarted");
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description,
			final String failingUrl) {
		// Wait until the sync service has created its controller, as onPageFinished does
		if (SyncService.getSyncController() == null) {
			view.postDelayed(new Runnable() {
				public void run() {
					onReceivedError(view, errorCode, description, failingUrl);
				}
			}, 100);
			return;
		}
		// Do not clear the Webview
		// TODO: Possibly inform the user with a new Popup after the "save"
		// button has been clicked
		Hooks.getInstance().browserLoadFailed(view);
		SyncService.getSyncController().getBrowserEvents().onPageError(view);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	private static final String emailSubject = "App Enquiry";
	private static final String emailAddress = "support@vendor.example";

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The scheme is matched anywhere in the url, not only at the start. Both activities are
		// started from the tracking service's context, which needs FLAG_ACTIVITY_NEW_TASK because
		// it is not an activity. Returning true stops the WebView from loading the link itself.
		if (url.indexOf("tel:") > -1) {
			// CALL PHONE
			Hooks.getInstance().uiDebug("Attempting to load phone activity");
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
					Uri.parse(url));
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			TrackingService.instance.startActivity(phoneIntent);
		} else if (url.indexOf("mailto:") > -1) {
			// EMAIL
			Hooks.getInstance().uiDebug("Attempting to load email activity");
			// The mail intent always uses the recipient and subject constants; the address inside
			// the mailto link is ignored.
			final Intent sendIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/html");
			sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { emailAddress });
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					emailSubject);
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			TrackingService.instance.startActivity(sendIntent);
		} else
			return super.shouldOverrideUrlLoading(view, url);

		return true;
	}

	public static final String HTTP_RGPSASSET_COM = "http://rgpsasset.com/";

	@Override
	public WebResourceResponse shouldInterceptRequest(
			WebView view, String url) {

		// Strips the prefix and any fragment to get the asset path: prefix + "img/logo.png#top"
		// gives "img/logo.png". The MIME type comes from the url's file extension. If the asset
		// cannot be opened, the error is logged and the request falls through to the default
		// handling.
		if (url.startsWith(HTTP_RGPSASSET_COM)) {
			// This is an attempt to load a local resource
			int endPos = url.indexOf("#");
			endPos = (endPos == -1) ? url.length() : endPos;
			String path = url.substring(HTTP_RGPSASSET_COM.length(),
					endPos);

			Hooks.getInstance().uiDebug("WebView: Path is " + path);

			String ext = MimeTypeMap.getFileExtensionFromUrl(url);
			String mime = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(ext);
			try {
				return new WebResourceResponse(mime, "UTF-8", view
						.getContext().getResources().getAssets().open(path));
			} catch (IOException e) {
				Hooks.getInstance().e("Failed to load resource " + path, e);
			}
		}

		return super.shouldInterceptRequest(view, url);
	}

}
