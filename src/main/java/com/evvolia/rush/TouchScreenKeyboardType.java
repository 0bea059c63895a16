package com.evvolia.rush;

import android.text.InputType;

/**
 * Keyboard type codes 0 to 7. getType maps the shared value to Android InputType flags.
 */
class TouchScreenKeyboardType {
	/**
	 * Default
	 */
	public static final int Default = 0;
	/**
	 * ASCIICapable
	 */
	public static final int ASCIICapable = 1;
	/**
	 * NumbersAndPunctuation
	 */
	public static final int NumbersAndPunctuation = 2;
	/**
	 * URL
	 */
	public static final int URL = 3;
	/**
	 * NumberPad
	 */
	public static final int NumberPad = 4;
	/**
	 * PhonePad
	 */
	public static final int PhonePad = 5;
	/**
	 * NamePhonePad
	 */
	public static final int NamePhonePad = 6;
	/**
	 * EmailAddress
	 */
	public static final int EmailAddress = 7;
	
	/**
	 * int value
	 */
	static public int value;
	
	/**
	 * Maps the current value to the Android input type.
	 * @return Android InputType flags
	 */
	public static int getType() {
		int type;
		// value is a static field shared by all callers, so it must be set just before getType.
		switch (TouchScreenKeyboardType.value) {
		case NamePhonePad:		// phone keypad
			type = InputType.TYPE_CLASS_PHONE;
			break;
		case EmailAddress:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		case URL:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			break;
		case NumberPad:			// number keypad
			type = InputType.TYPE_CLASS_NUMBER;
			
			break;
		case PhonePad:			// phone keypad
			type = InputType.TYPE_CLASS_PHONE;
			break;
		// Gives the same plain number class as NumberPad, so no punctuation keys are requested.
		case NumbersAndPunctuation:
			type = InputType.TYPE_CLASS_NUMBER;
			break;
		case ASCIICapable:		// default keyboard
		case Default:
			type = InputType.TYPE_CLASS_TEXT;
			break;
		// Any code outside 0 to 7 gives TYPE_NULL.
		default:
			type = InputType.TYPE_NULL;
			break;
		}
		return type;
	}
}
