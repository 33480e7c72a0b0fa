/*
 * Carries an error to the SDK's listeners. One constructor sets a numeric code and its text. The
 * other sets a description, a failure reason and a recovery suggestion, and leaves code at 0.
 * toString prints only code and description.
 */
package com.elmetia.open;

/**
 * An error as the SDK reports it: the failure argument of request listeners and of the public
 * listeners. code is the server's error code (or the network layer's own), description the text
 * shown to the player.
 */
public class KTError {
	public int code;
	public String description;
	public String failureReason;
	public String recoverySuggestion;
	public String context;

	public KTError(int code, String description) {
		this.code = code;
		this.description = description;
	}

	/**
	 * Leaves code at 0, so toString shows 0 for errors built this way.
	 */
	public KTError(String description, String failureReason, String recoverySuggestion) {
		this.description = description;
		this.failureReason = failureReason;
		this.recoverySuggestion = recoverySuggestion;
	}

	@Override
	public String toString() {
		return "KTError(" + code + ", " + description + ")";
	}
}
