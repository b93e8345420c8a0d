/*
 * Holds the outcome of a license check: a status, optional expiry and versions-before dates, a
 * licensee and a message. Fields are set once in the constructors and read through getters that
 * wrap the nullable ones in Optional. requiresNag and isTrial pass through to the status. toString
 * joins the status with whichever dates and licensee are present, using label text decoded in the
 * static initializer.
 */
package com.seltario.enterprise.license;

import java.time.LocalDate;
import java.util.Optional;

/**
 * Immutable license status plus optional expiry date, versions-before date,
 * licensee and message.
 */
public final class LicenseVerdict {

	private final LicenseStatus status;
	private final LocalDate expiryDate;
	private final LocalDate versionsBefore;
	private final String licensee;
	private final String message;
	private static final String[] TEXT;

	static {
		String[] parts = new String[4];
		// The first call fills slots from 0 and returns the next free slot. The second call
		// continues from there, so the four TEXT entries end up in call order.
		int index = unpack("", 17, parts, 0);
		unpack("", 2, parts, index);
		TEXT = parts;
	}

	/**
	 * Decodes length-prefixed chunks (the first chunk has the given length) into
	 * {@code out}, starting at {@code index}; returns the next free index.
	 */
	private static int unpack(String packed, int firstLength, String[] out, int index) {
		int pos = 0;
		int len = firstLength;
		while (true) {
			char[] chars = packed.substring(pos, pos + len).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// The mask index restarts at zero for each chunk and cycles every seven
				// characters.
				chars[i] ^= mask(i);
			}
			out[index++] = new String(chars).intern();
			pos += len;
			if (pos >= packed.length()) {
				return index;
			}
			len = packed.charAt(pos++);
		}
	}

	private static int mask(int i) {
		switch (i % 7) {
		case 0:
			return 36;
		case 1:
			return 111;
		case 2:
			return 65;
		case 3:
			return 35;
		case 4:
			return 106;
		case 5:
			return 55;
		default:
			return 28;
		}
	}

	/** Convenience constructor without versions-before. */
	public LicenseVerdict(LicenseStatus status, LocalDate expiryDate, String licensee, String message) {
		// versionsBefore is passed as null, so getVersionsBefore() returns empty and toString
		// leaves it out.
		this(status, expiryDate, null, licensee, message);
	}

	public LicenseVerdict(LicenseStatus status, LocalDate expiryDate, LocalDate versionsBefore,
			String licensee, String message) {
		this.status = status;
		this.expiryDate = expiryDate;
		this.versionsBefore = versionsBefore;
		this.licensee = licensee;
		this.message = message;
	}

	public LicenseStatus getStatus() {
		return status;
	}

	public Optional<LocalDate> getExpiryDate() {
		return Optional.ofNullable(expiryDate);
	}

	public Optional<LocalDate> getVersionsBefore() {
		return Optional.ofNullable(versionsBefore);
	}

	public Optional<String> getLicensee() {
		return Optional.ofNullable(licensee);
	}

	public Optional<String> getMessage() {
		return Optional.ofNullable(message);
	}

	public boolean requiresNag() {
		// Delegates to the status, so this and isTrial need a verdict built with a non-null
		// status.
		return status.requiresNag();
	}

	public boolean isTrial() {
		return status.isTrial();
	}

	@Override
	public String toString() {
		// The message field is never part of this text. Only the dates and licensee that are
		// present are appended, each after its own label.
		return TEXT[3]
				+ status
				+ (expiryDate != null ? TEXT[1] + expiryDate : "")
				+ (versionsBefore != null ? TEXT[0] + versionsBefore : "")
				+ (licensee != null ? TEXT[2] + licensee : "")
				+ "";
	}
}
