/*
 * An EditText that calls an optional listener when Back is pressed. It uses onKeyPreIme, which
 * sees the key before the soft keyboard consumes it to close itself.
 */
package com.evvolia.rush;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

// Custom Widget EditText
public class BackPressEditText extends EditText {
	private OnBackPressListener _listener;

	public BackPressEditText(Context context) {
		super(context);
	}

	public BackPressEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BackPressEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key code is checked, not the action, so the listener runs for each Back event
		// delivered here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (_listener != null)
				_listener.onBackPress();
		}

		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnBackPressListener(OnBackPressListener listener) {
		_listener = listener;
	}

	// Custom BackPress Listener
	public interface OnBackPressListener {
		public void onBackPress();
	}

}
