/*
 * Registers one part's content type with the package's content type manager. Three particular
 * types are registered as extension-wide defaults, each mapped to a paired table entry. Any other
 * non-null type becomes an override for this part's URI alone, and a part with no content type is
 * logged and registers nothing.
 */
package com.seltario.merge;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageContentTypes {
protected static Logger log = LoggerFactory.getLogger(PackageContentTypes.class);

	static void registerPartContentType(WordprocessingMLPackage pkg,
			Part part) {
		ContentTypeManager ctm = pkg.getContentTypeManager();
		String extension = null;
		// Both branches take the extension the same way. In the null case it goes unused, because
		// no branch below matches a null type.
		if (part.getContentType() == null) {
			// Part has no content type; report it, the extension is still taken from the part name
			log.error(contentTypeStrings[6] + part.getPartName().getName() + contentTypeStrings[5] + part.getClass().getName());
			extension = part.getPartName().getExtension();
		} else {
			extension = part.getPartName().getExtension();
		}
		
		// A default entry covers every part in the package with that extension, whereas an
		// override touches only this part's name.
		if (contentTypeStrings[2].equals(part.getContentType()))
			ctm.addDefaultContentType(extension, contentTypeStrings[3]);
		else if (contentTypeStrings[7].equals(part.getContentType()))
			ctm.addDefaultContentType(extension, contentTypeStrings[0]);
		else if (contentTypeStrings[4].equals(part.getContentType()))
			ctm.addDefaultContentType(extension, contentTypeStrings[1]);
		else if (part.getContentType() != null)
			ctm.addOverrideContentType(part.getPartName().getURI(), part.getContentType());		
				

	}

	// Encoded strings, decoded when the class is loaded
private static final String[] contentTypeStrings;

    private static void stringCall(char[] v) {
        for (int i = 0; i < v.length; i++) {
            switch (i % 7) {
                case 0: v[i] ^= 18;break;
case 1: v[i] ^= 76;break;
case 2: v[i] ^= 6;break;
case 3: v[i] ^= 51;break;
case 4: v[i] ^= 16;break;
case 5: v[i] ^= 19;break;
default: v[i] ^= 84;break;

            }
        }
    }

    static {
        // Once the first source is used up, the loop switches to a second source whose first chunk
        // is 30 chars. It keeps filling v from the current index and stops after that source ends.
        String[] v = new String[8];
        int i = 0;
        String s = "";
        int l = s.length();
        int q = 3;
        int p = -1;
        boolean secondBlock = false;

        // Each chunk is followed by the length of the next one
        while (true) {
            p++;
            char[] chunk = s.substring(p, p + q).toCharArray();
            stringCall(chunk);
            v[i++] = new String(chunk).intern();
            p += q;
            if (p < l) {
                q = s.charAt(p);
                continue;
            }
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            s = "";
            l = s.length();
            q = 30;
            p = -1;
        }
        contentTypeStrings = v;
    }

}
