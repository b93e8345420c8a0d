package com.seltario.ole.codec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.imageio.ImageIO;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;

/**
 * The VML style (width and height in points) of the picture that shows an OLE object.
 */
public final class ImageIdResolver {

	private static final double SCREEN_DPI = 96.0;

	private ImageIdResolver() {
	}

	/**
	 * @return the style of an image part: its picture's pixels at screen
	 *         resolution, counted by the part's image info or, where the part
	 *         has none, from its picture
	 * @throws IOException if the part's picture can't be read
	 */
	public static String resolve(BinaryPartAbstractImage imagePart) throws IOException {
		if (imagePart.getImageInfo() != null) {
			ImageSize size = imagePart.getImageInfo().getSize();
			return resolve(size.getWidthPx(), size.getHeightPx(), SCREEN_DPI);
		}
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(imagePart.getBytes()));
		if (picture == null) {
			throw new IOException("Not a picture: " + imagePart.getPartName());
		}
		return resolve(picture.getWidth(), picture.getHeight(), SCREEN_DPI);
	}

	/**
	 * @return the style of a picture of the given size in pixels at the given resolution
	 */
	public static String resolve(int widthPx, int heightPx, double dpi) {
		return style(widthPx * 72 / dpi, heightPx * 72 / dpi);
	}

	private static String style(double widthPt, double heightPt) {
		return "width:" + points(widthPt) + "pt;height:" + points(heightPt) + "pt";
	}

	private static String points(double value) {
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}
}
