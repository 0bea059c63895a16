package com.evvolia.inappbilling.util;

/**
 * The outcome of a billing call: Google Play's billing response code (0 OK, 1 user cancelled,
 * 3 billing unavailable, 8 item not owned, ...) or one of IabHelper's own negative codes, with a
 * message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The code is appended to the message, e.g. "Inventory refresh successful. (response: 0)".
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * Only 0 is success.
	 */
	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
