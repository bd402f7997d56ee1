// Stand-in for com.reprisesoftware.rlm.RlmException of the RLM (Reprise License Manager) Java client,
// which can't be had: an RLM error with its status code and error text.
package com.reprisesoftware.rlm;

public class RlmException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int d_code;

	public RlmException(String message, int code) {
		super(message);
		d_code = code;
	}

	/** @return the RLM status code (negative) */
	public int getCode() {
		return d_code;
	}
}
