// Stand-in for com.reprisesoftware.rlm.RlmAvailableProduct of the RLM Java client, which can't be had:
// one product a licence server offers, with its licence count and how many are in use.
// The stand-in server offers no products, so none is ever made.
package com.reprisesoftware.rlm;

public class RlmAvailableProduct {
	private final int d_count;
	private final int d_inUse;

	RlmAvailableProduct(int count, int inUse) {
		d_count = count;
		d_inUse = inUse;
	}

	/** @return number of licences (0: unlimited) */
	public int getCount() {
		return d_count;
	}

	/** @return number of licences checked out */
	public int getCurrentInUse() {
		return d_inUse;
	}
}
