// Stand-in for com.reprisesoftware.rlm.RlmLicense of the RLM Java client, which can't be had.
// Checking out a licence asks the licence server of the handle; the stand-in server holds no licence for
// any product, so every checkout is refused with RLM's "No authorization for product" error and no
// RlmLicense is ever made. There is no key and no signature check: nothing can pass.
package com.reprisesoftware.rlm;

public class RlmLicense {
	/** RLM status: no licence for the product. */
	private static final int RLM_EL_NOPRODUCT = -1;

	private final String d_product;
	private final String d_version;
	private final int d_count;
	private final int d_status;

	/**
	 * Checks out count licences of product (at least version) from the handle's licence location.
	 *
	 * @throws RlmException always: the server has no licence for the product
	 */
	public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException {
		d_product = product;
		d_version = version;
		d_count = count;
		d_status = RLM_EL_NOPRODUCT;
		String loc = handle == null ? "" : handle.getLocation();
		throw new RlmException(String.format("No authorization for product (%d)%n Product: %s  Version: %s%n License path: %s",
				RLM_EL_NOPRODUCT, product, version, loc.isEmpty() ? "(none)" : loc), RLM_EL_NOPRODUCT);
	}

	/** Returns the licence to the server. */
	public void checkin() {
	}

	/** @return status of the checkout (0: good) */
	public int status() throws RlmException {
		return d_status;
	}

	/** @return true if the checkout was good at least once */
	public boolean goodOnce() {
		return d_status == 0;
	}

	/** @return status of the connection to the server (0: good) */
	public int getAttrHealth() throws RlmException {
		return d_status;
	}

	/** Checks a licence line against this licence's product; no key here, so no line passes. */
	public boolean authCheck(String license) throws RlmException {
		return false;
	}

	public boolean isRoaming() {
		return false;
	}

	public int daysToExpiration() {
		return 0;
	}

	public String getHostID() {
		return "";
	}

	public String getLFPath() {
		return "";
	}

	public String getProduct() {
		return d_product;
	}

	public String getVersion() {
		return d_version;
	}

	public int getCount() {
		return d_count;
	}

	public String getIssued() {
		return "";
	}

	public String getContract() {
		return "";
	}

	public String getServer() {
		return "";
	}

	public String getExpiration() {
		return "";
	}
}
