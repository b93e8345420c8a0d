/*
 * Immutable result of a license check: status, optional expiry date, optional versions-before
 * date, licensee and message. Getters wrap the nullable fields in Optional, while requiresNag and
 * isTrial defer to the status. toString builds a summary from four strings decoded at class load,
 * adding each optional part only when it is set.
 */
package com.seltario.enterprise.license;

import java.time.LocalDate;
import java.util.Optional;

public final class LicenseVerdict {

    private final LicenseStatus status;
    private final LocalDate expiryDate;
    private final LocalDate versionsBefore;
    private final String licensee;
    private final String message;

    private static final String[] STRINGS;

    static {
        // Two packed blocks are decoded in turn into one four-slot array: chunks of the first
        // start at length 10 and of the second at length 2, each following chunk length read from
        // the character after the previous chunk.
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 10;
        int pos = -1;
        boolean second = false;
        while (true) {
            pos++;
            decoded[count++] = decode(packed.substring(pos, pos + chunkLength));
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // After the first block ends, the flag switches and the same walk restarts on the
            // second block; it stops once the second block ends.
            if (second) {
                break;
            }
            // continue with the second packed block
            second = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = 2;
            pos = -1;
        }
        STRINGS = decoded;
    }

    /** Restores one XOR-encoded string chunk. */
    private static String decode(String chunk) {
        char[] chars = chunk.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 7) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 28;
                    break;
                case 4:
                    key = 45;
                    break;
                case 5:
                    key = 35;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * versionsBefore is left null, so getVersionsBefore is empty and toString skips that part.
     */
    public LicenseVerdict(LicenseStatus status, LocalDate expiryDate, String licensee, String message) {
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

    /**
     * A missing expiry date gives Optional.empty rather than null.
     */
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
        return status.requiresNag();
    }

    public boolean isTrial() {
        return status.isTrial();
    }

    @Override
    public String toString() {
        // STRINGS[3] precedes the status, and STRINGS[0] to [2] prefix expiry, versions-before and
        // licensee; with only status and licensee set the result is STRINGS[3], status, STRINGS[2]
        // and licensee in that order.
        return new StringBuilder()
                .append(STRINGS[3]).append(status)
                .append(expiryDate != null ? STRINGS[0] + expiryDate : "")
                .append(versionsBefore != null ? STRINGS[1] + versionsBefore : "")
                .append(licensee != null ? STRINGS[2] + licensee : "")
                .append("")
                .toString();
    }
}
