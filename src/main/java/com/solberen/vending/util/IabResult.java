package com.solberen.vending.util;

/**
 * The outcome of an in-app billing operation: Play's response code (or one of IabHelper's own,
 * which are negative) and a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isFailure() {
		// Only 0 is success. Play's non-zero codes and the helper's negative ones are all
		// failures.
		return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		// For example: "Success (response: 0)".
		return mMessage + " (response: " + mResponse + ")";
	}
}
