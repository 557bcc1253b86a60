/*
 * WebView subclass that infers whether the soft keyboard is shown from size changes, and turns the
 * JavaScript bridge callbacks off while it is. onSizeChanged compares each new height with a
 * reference size recorded at first layout and after an orientation change. The outcome goes to
 * setKeyboardHidden, which updates keyboardHidden and the bridge's callback flag together.
 */
package com.garneria.generic.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.webkit.WebView;

import com.garneria.js.JavascriptInterfaceBundle;

public class CustomJSWebView extends WebView implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Reference size and orientation; they stay zero until the first onSizeChanged.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int screenOrientation = 0;
	/**
	 * Holds the last value passed to setKeyboardHidden.
	 */
	private boolean keyboardHidden = false;
	
	/**
	 * Input connection wrapper that updates the keyboard state before delegating each call.
	 * Editing, selection, key and text-query calls mark the keyboard as shown, finishComposingText
	 * marks it as hidden, and the remaining overrides delegate unchanged.
	 */
	private class KeyboardWatcher extends InputConnectionWrapper {

		public KeyboardWatcher(InputConnection target, boolean mutable) {
			super(target, mutable);
		}
		
		public boolean beginBatchEdit() {
			setKeyboardHidden(false);
			return super.beginBatchEdit();
		}

		public boolean clearMetaKeyStates(int states) {
			return super.clearMetaKeyStates(states);
		}

		public boolean commitCompletion(CompletionInfo text) {
			return super.commitCompletion(text);
		}

		public boolean commitText(CharSequence text, int newCursorPosition) {

			setKeyboardHidden(false);
			return super.commitText(text, newCursorPosition);
		}

		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			setKeyboardHidden(false);
			return super.deleteSurroundingText(beforeLength, afterLength);
		}

		public boolean endBatchEdit() {
			setKeyboardHidden(false);
			return super.endBatchEdit();
		}

		public boolean finishComposingText() {
			// Finishing composition is the only call that this wrapper takes to mean the keyboard
			// has gone.
			setKeyboardHidden(true);
			return super.finishComposingText();
		}

		public int getCursorCapsMode(int reqModes) {
			setKeyboardHidden(false);
			return super.getCursorCapsMode(reqModes);
		}

		public ExtractedText getExtractedText(
				ExtractedTextRequest request, int flags) {
			setKeyboardHidden(false);
			return super.getExtractedText(request, flags);
		}

		public CharSequence getTextAfterCursor(int length, int flags) {
			setKeyboardHidden(false);
			return super.getTextAfterCursor(length, flags);
		}

		public CharSequence getTextBeforeCursor(int length, int flags) {

			setKeyboardHidden(false);
			return super.getTextBeforeCursor(length, flags);
		}

		public boolean performContextMenuAction(int id) {
			return super.performContextMenuAction(id);
		}

		public boolean performEditorAction(int editorAction) {
			setKeyboardHidden(false);
			return super.performEditorAction(editorAction);
		}

		public boolean performPrivateCommand(String action, Bundle data) {
			setKeyboardHidden(false);
			return super.performPrivateCommand(action, data);
		}

		public boolean reportFullscreenMode(boolean enabled) {
			return super.reportFullscreenMode(enabled);
		}

		public boolean sendKeyEvent(KeyEvent event) {
			setKeyboardHidden(false);
			return super.sendKeyEvent(event);
		}

		public boolean setComposingText(CharSequence text, int newCursorPosition) {
			setKeyboardHidden(false);
			return super.setComposingText(text, newCursorPosition);
		}

		public boolean setSelection(int start, int end) {
			setKeyboardHidden(false);
			return super.setSelection(start, end);
		}

		public void setTarget(InputConnection target) {
			super.setTarget(target);
		}
	}
	
	/**
	 * Each call sets the bridge's callback flag and keyboardHidden together: callbacks are on
	 * exactly when the keyboard is marked hidden.
	 */
	protected void setKeyboardHidden(boolean hidden) {
		// JavaScript callbacks are only enabled while the keyboard is hidden
		if (hidden)  {
			JavascriptInterfaceBundle.getInstance().setCallbacksEnabled(true);
			keyboardHidden = true;
		} else {
			JavascriptInterfaceBundle.getInstance().setCallbacksEnabled(false);
			keyboardHidden = false;
		}
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The first size and any orientation change set the reference size;
		// a smaller height at the same orientation means the soft keyboard is shown
		int orientation = getResources().getConfiguration().orientation;
		// Example: a first layout of 480x800 in portrait records that size. A later 480x500 in the
		// same orientation marks the keyboard as shown, and returning to 800 marks it hidden. A
		// rotation that changes both width and height only resets the reference.
		if (oldw == 0 && oldh == 0) {
			screenWidth = w;
			screenHeight = h;
			screenOrientation = orientation;
		} else if (w != screenWidth && h != screenHeight && screenOrientation != orientation) {
			screenWidth = w;
			screenHeight = h;
			screenOrientation = orientation;
		} else if (screenHeight > h && screenOrientation == orientation) {
			setKeyboardHidden(false);
		} else if (screenHeight == h && screenOrientation == orientation) {
			setKeyboardHidden(true);
		} 
			
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public CustomJSWebView(Context context) {
		super(context);

	}

	public CustomJSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomJSWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void onGlobalLayout() {

	}

	/**
	 * Returns the WebView's own input connection as is.
	 */
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return super.onCreateInputConnection(outAttrs);
	}

}
