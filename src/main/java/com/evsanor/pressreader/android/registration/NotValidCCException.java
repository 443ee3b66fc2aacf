package com.evsanor.pressreader.android.registration;

/**
 * The server refused a purchase because of the credit card on file. Unchecked, so it can leave the
 * SAX listeners that detect it; the message is the server's description.
 */
public class NotValidCCException extends RuntimeException {

	public NotValidCCException(String message) {
		super(message);
	}
}
