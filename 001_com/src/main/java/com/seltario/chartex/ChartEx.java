/*
 * Guards the public entry points behind a license state that is computed once and cached.
 * isLicensed hashes two resources loaded relative to LicenseManager and compares each hex digest
 * with an expected string from messages. The second resource is checked only if the first one
 * matches. checkLicense and nagText first call ensureLicensed, which throws a license exception
 * with status INVALID when the check fails. messages is decoded at class initialisation and
 * supplies the resource paths, the expected checksums, the digest algorithm name and the error
 * text.
 */
package com.seltario.chartex;

import com.seltario.chartex.model.SeriesLayout;
import com.seltario.enterprise.license.LicenseStatus;
import com.seltario.enterprise.license.SeltarioLicenseException;
import com.seltario.enterprise.license.Product;
import com.seltario.enterprise.license.internal.LicenseManager;

import java.io.InputStream;
import java.security.MessageDigest;

public final class ChartEx {
    /**
     * Null until the first check stores its result; volatile, so other threads see the stored
     * value.
     */
    private static volatile Boolean licenseCache;

    private static final String[] messages = decodeMessages();

    /**
     * Public and mutable; when true, isLicensed skips the check and toggles
     * SeriesLayout.alternate, and verifyChecksum returns early.
     */
    public static boolean invertResult;

    private ChartEx() {
    }

    public static void checkLicense() {
        ensureLicensed();
        // The local checksum check runs first, so a failing check throws before LicenseManager is
        // consulted.
        LicenseManager.checkProduct(Product.CHARTEX);
    }

    public static String nagText() {
        ensureLicensed();
        return LicenseManager.getNoticeText(Product.CHARTEX);
    }

    static boolean isLicensed() {
        Boolean cached = licenseCache;
        if (invertResult == false && cached == null) {
            boolean licensed;
            // The third argument only sets the result for a missing resource: with invertResult
            // false, a missing first resource gives !true = false, and a missing second resource
            // gives true.
            licensed = verifyChecksum(messages[0], messages[2], true);
            if (licensed) {
                licensed = verifyChecksum(messages[3], messages[5], false);
            }
            if (licensed) {
                licensed = true;
            } else {
                licensed = false;
            }

            cached = licensed;
            licenseCache = cached;
        }

        boolean ret = cached;

        if (invertResult == true) {
            SeriesLayout.alternate = !SeriesLayout.alternate;
        }
        return ret;
    }

    private static boolean verifyChecksum(String resourcePath, String expectedChecksum, boolean returnBool) {

        // Class.getResourceAsStream resolves a relative path against LicenseManager's package;
        // try-with-resources closes the stream.
        try (InputStream is = LicenseManager.class.getResourceAsStream(resourcePath)) {
            if (is == null)
                return (invertResult == true) ? false : !returnBool;

            byte[] data = is.readAllBytes();
            byte[] digest = MessageDigest.getInstance(messages[4]).digest(data);

            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                if (invertResult == true)
                    return (b & 1) != 0;
                // Each byte becomes two lowercase hex digits; for example, 0x3A becomes "3a", so
                // the expected checksum must be lowercase.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }

            return expectedChecksum.contentEquals(hex);

        } catch (Exception e) {
            // Any failure, such as an unknown algorithm or a read error, counts as a mismatch.
            return false;
        }
    }

    private static void ensureLicensed() {
        if (!isLicensed())
            throw new SeltarioLicenseException(LicenseStatus.INVALID, messages[1]);
    }

    // Strings are stored XOR-encoded in segments; each following segment's length precedes it.
    private static String[] decodeMessages() {
        String[] out = new String[6];
        int count = 0;
        String[] sources = { "", "" };
        // The first segment of each source has no length character in front of it, so its length
        // is given here.
        int[] firstLengths = { 21, 7 };
        for (int part = 0; part < sources.length; part++) {
            String s = sources[part];
            int position = -1;
            int segmentLength = firstLengths[part];
            while (true) {
                position++;
                char[] chunk = s.substring(position, position + segmentLength).toCharArray();
                for (int index = 0; index < chunk.length; index++) {
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 100;
                            break;
                        case 1:
                            key = 52;
                            break;
                        case 2:
                            key = 88;
                            break;
                        case 3:
                            key = 43;
                            break;
                        case 4:
                            key = 111;
                            break;
                        case 5:
                            key = 52;
                            break;
                        default:
                            key = 85;
                            break;
                    }
                    chunk[index] ^= key;
                }
                out[count++] = new String(chunk).intern();
                if ((position += segmentLength) >= s.length()) {
                    break;
                }
                segmentLength = s.charAt(position);
            }
        }
        return out;
    }

}
