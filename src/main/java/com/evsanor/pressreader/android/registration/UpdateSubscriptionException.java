package com.evsanor.pressreader.android.registration;

/**
 * The server did not change the subscription plan; the message is the server's error text.
 */
public class UpdateSubscriptionException extends Exception {

	public UpdateSubscriptionException(String message) {
		super(message);
	}
}
