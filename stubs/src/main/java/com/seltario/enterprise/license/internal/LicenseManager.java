/*
 * Stand-in for the licence service, which is not part of this source. No licence can be
 * installed here: checkProduct always refuses, whatever the product, setting or date.
 */
package com.seltario.enterprise.license.internal;

import com.seltario.enterprise.license.LicenseStatus;
import com.seltario.enterprise.license.Product;
import com.seltario.enterprise.license.SeltarioLicenseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a product's licence.
 */
public final class LicenseManager {

	private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

	private LicenseManager() {
	}

	/**
	 * Checks that a licence covers the product.
	 *
	 * @throws SeltarioLicenseException always: no licence is installed
	 */
	public static void checkProduct(Product product) {
		log.warn("No licence for {}", product);
		throw new SeltarioLicenseException(LicenseStatus.INVALID, "No licence is installed for " + product);
	}

	/**
	 * @return the notice the product shows while unlicensed, or null for none
	 */
	public static String getNoticeText(Product product) {
		return null;
	}
}
