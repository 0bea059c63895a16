/*
 * Drives the text-entry dialog that MainActivity.CustomKeyboardOpen shows and checks what it sends
 * back through UnityPlayer.messages. Each test opens the dialog with a keyboard type, a multi-line
 * flag, a secure flag and a character limit. It then acts on the dialog's EditText or button and
 * compares the recorded messages, in order, as object, method and text.
 */
package com.evvolia.rush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogKeyboardTest {
	MainActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Cleared after start-up so the test compares only messages from its own actions.
		UnityPlayer.messages.clear();
	}

	CustomDialogKeyboard open(int keyboardType, int multiLine, int secure, int characterLimit) {
		activity.CustomKeyboardOpen("NameInput", "Player", keyboardType, multiLine, secure, "Your name", characterLimit);
		// Takes the most recently shown dialog, so each call returns the dialog it just opened.
		return (CustomDialogKeyboard) ShadowDialog.getLatestDialog();
	}

	static List<String> sent() {
		List<String> calls = new ArrayList<String>();
		for (String[] m : UnityPlayer.messages) {
			// The three parts are joined with spaces, so an empty text leaves the trailing space
			// seen in the cancel entries.
			calls.add(m[0] + " " + m[1] + " " + m[2]);
		}
		return calls;
	}

	@Test
	public void doneSendsTheTypedText() {
		CustomDialogKeyboard keyboard = open(TouchScreenKeyboardType.Default, 0, 0, 0);
		assertTrue(keyboard.isShowing());
		assertEquals("Your name", keyboard.mEditText.getHint().toString());
		assertEquals("Player", keyboard.mEditText.getText().toString());

		keyboard.mEditText.setText("Rusher");
		keyboard.mButton.performClick();

		assertEquals(List.of("NameInput SendMobileKeyboardMessage Rusher"), sent());
		assertFalse(keyboard.isShowing());
	}

	@Test
	public void imeDoneSendsWhileBackAndCancelCancel() {
		CustomDialogKeyboard keyboard = open(TouchScreenKeyboardType.Default, 0, 0, 0);
		// The IME done action sends the current text, here the initial value "Player".
		keyboard.mEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(keyboard.isShowing());

		keyboard = open(TouchScreenKeyboardType.Default, 0, 0, 0);
		// A back key caught before the IME, and cancel() below, each send a cancel message with
		// empty text.
		keyboard.mEditText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(keyboard.isShowing());

		open(TouchScreenKeyboardType.Default, 0, 0, 0).cancel();
		// The looper is idled first, because the dialog delivers its cancel through posted work.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("NameInput SendMobileKeyboardMessage Player", "NameInput CancelMobileKeyboardMessage ",
				"NameInput CancelMobileKeyboardMessage "), sent());
	}

	@Test
	public void secureInputIsAPasswordField() {
		CustomDialogKeyboard keyboard = open(TouchScreenKeyboardType.Default, 0, 1, 0);

		// Secure flag 1 gives a text password input type and masks the shown characters.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, keyboard.mEditText.getInputType());
		assertTrue(keyboard.mEditText.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void characterLimitCutsTheTypedText() {
		// A limit of 5 keeps only the first five characters, so "Speedster" is sent as "Speed".
		CustomDialogKeyboard keyboard = open(TouchScreenKeyboardType.Default, 0, 0, 5);
		keyboard.mEditText.setText("Speedster");
		keyboard.mButton.performClick();

		assertEquals(List.of("NameInput SendMobileKeyboardMessage Speed"), sent());
	}

	@Test
	public void multiLineAndKeyboardTypeAreApplied() {
		// multiLine 0 keeps the field to one line, while 1 allows several.
		assertTrue(open(TouchScreenKeyboardType.Default, 0, 0, 0).mEditText.isSingleLine());
		assertFalse(open(TouchScreenKeyboardType.Default, 1, 0, 0).mEditText.isSingleLine());

		CustomDialogKeyboard keyboard = open(TouchScreenKeyboardType.NumberPad, 0, 0, 0);
		// Only the class bits are compared for the number pad, and class plus variation bits for
		// e-mail, so other flags the dialog adds do not affect the test.
		assertEquals(InputType.TYPE_CLASS_NUMBER, keyboard.mEditText.getInputType() & InputType.TYPE_MASK_CLASS);

		keyboard = open(TouchScreenKeyboardType.EmailAddress, 0, 0, 0);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
				keyboard.mEditText.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
	}
}
