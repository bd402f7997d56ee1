// Stand-in for the client of the vendor's online activation server, which can't be had here.
// It always refuses: it sends nothing, answers an empty or malformed key with ERR_BAD_KEY and a
// well-formed one with a ConnectException, so no licence is ever granted through it.
package melvotra.util;

import java.net.ConnectException;

import melvotra.Intl;

/**
 * Online activation: asks the vendor's activation service for a licence for a registration key and this
 * computer's host IDs. This installation has no activation service to reach, so a well-formed request
 * fails with a ConnectException (the caller then tells the user how to activate otherwise); nothing is sent.
 */
public class OnlineLicenseReq
{
	/** Error: the key is empty or not a registration key. */
	private static final int ERR_BAD_KEY = -2;
	/** Error: the request failed; license holds the reason. */
	private static final int ERR_FAILED = -1;
	/** Error: the activation service can't be reached. */
	private static final int ERR_CONNECT = -10;

	/** The answer to an activation request: a licence, or an error code. */
	public static class Response
	{
		/** 0, or one of the ERR_ codes */
		public int err = 0;
		/** the licence text (on error: the reason, if any) */
		public String license = "";

		public boolean isError() {
			return err != 0;
		}

		/** @return the licence to install */
		public String getLicenseString() {
			return license;
		}

		/** @return the error, for the user */
		public String getErrorString() {
			switch(err) {
			case 0:
				return "";
			case ERR_BAD_KEY:
				return Intl.intl("The registration key is not valid.");
			case ERR_CONNECT:
				return Intl.intl("Unable to connect to the activation server.");
			case ERR_FAILED:
				return String.format(Intl.intl("Activation failed: %s"), license);
			default:
				return String.format(Intl.intl("Activation failed (error %d)."), err);
			}
		}
	}

	/**
	 * Requests a licence.
	 *
	 * @param key registration key (hex digits)
	 * @param hostid 32-bit host ID of this computer
	 * @param eth0 Ethernet address of this computer
	 * @return the response; ERR_BAD_KEY for an empty key
	 * @throws ConnectException if the activation service can't be reached
	 */
	public static Response getAuth(String key, String hostid, String eth0) throws ConnectException {
		if(key == null || key.isEmpty() || !key.matches("[0-9A-Fa-f]+")) {
			Response resp = new Response();
			resp.err = ERR_BAD_KEY;
			return resp;
		}
		throw new ConnectException(Intl.intl("No activation server is reachable from this installation."));
	}
}
