/*
 * Checks that ImageIdResolver turns pixel sizes into VML point styles, from given numbers and from
 * image parts. The part tests cover both branches of resolve(BinaryPartAbstractImage): a part with
 * image info and a part read through ImageIO.
 */
package com.seltario.ole.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.junit.jupiter.api.Test;

class ImageIdResolverTest {

	@Test
	void pixelsAtAResolutionBecomePoints() {
		// At 96 dpi, 41 px * 72 / 96 = 30.75 pt and 96 px * 72 / 96 = 72 pt. stripTrailingZeros
		// makes the second "72", not "72.00".
		assertEquals("width:30.75pt;height:72pt", ImageIdResolver.resolve(41, 96, 96.0));
	}

	@Test
	void aPictureHasOneSizeWithAndWithoutImageInfo() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40 by 20 pixel PNG at 96 dpi is 30 by 15 points, the size both assertions expect.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", png);
		WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
		BinaryPartAbstractImage withoutInfo = BinaryPartAbstractImage.createImagePart(docx, docx.getMainDocumentPart(),
				png.toByteArray(), "image/png");
		BinaryPartAbstractImage withInfo = BinaryPartAbstractImage.createImagePart(docx, png.toByteArray());

		// These two asserts prove that each part takes a different branch of resolve, so the equal
		// results below compare both ways of getting the size.
		assertNull(withoutInfo.getImageInfo());
		assertNotNull(withInfo.getImageInfo());
		assertEquals("width:30pt;height:15pt", ImageIdResolver.resolve(withoutInfo));
		assertEquals("width:30pt;height:15pt", ImageIdResolver.resolve(withInfo));
	}
}
