/*
 * Stand-in for the licence service's exception, which is not part of this source.
 */
package com.seltario.enterprise.license;

/**
 * Thrown when a product is used without a valid licence.
 */
public class SeltarioLicenseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SeltarioLicenseException(LicenseStatus status, String message) {
		super(status + ": " + message);
	}
}
