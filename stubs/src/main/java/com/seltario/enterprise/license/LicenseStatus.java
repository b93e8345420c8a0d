/*
 * Stand-in for the licence service's status type, which is not part of this source.
 * Only the status the project's code names is here.
 */
package com.seltario.enterprise.license;

/**
 * The outcome of a licence check.
 */
public enum LicenseStatus {

	/** No valid licence: the product refuses to run. */
	INVALID;

	/**
	 * @return whether the product shows a notice to the user with this status
	 */
	public boolean requiresNag() {
		return true;
	}

	/**
	 * @return whether the status is a trial
	 */
	public boolean isTrial() {
		return false;
	}
}
