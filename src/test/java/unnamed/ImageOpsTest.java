/*
 * Checks the pixel helpers of ImageOps on small hand-built arrays whose expected values can be
 * worked out by hand: the colour filter per channel and mode, the shifted overlay of two layers,
 * and downscaling by a power of two. Only the scaling test creates lcdui Images, so only it calls
 * Phone.start.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ImageOpsTest {

	/**
	 * Filters a 1x1 image held in a two-pixel array, so the second pixel shows whether the filter
	 * stays within width times height. The expected values have no 0xFF alpha byte, so the
	 * filtered pixel comes back with alpha 0.
	 */
	private static int[] filtered(int mode, int channel) {
		int[] pixels = { 0xFF123456, 0xFF123456 };
		ImageOps.applyColorFilter(pixels, 1, 1, channel, mode);
		return pixels;
	}

	@Test
	public void colorFilterKeepsOrAveragesTheChannels() {
		assertEquals(0x120000, filtered(ImageOps.MODE_ISOLATE, ImageOps.CHANNEL_RED)[0]);
		assertEquals(0x003400, filtered(ImageOps.MODE_ISOLATE, ImageOps.CHANNEL_GREEN)[0]);
		assertEquals(0x000056, filtered(ImageOps.MODE_ISOLATE, ImageOps.CHANNEL_BLUE)[0]);
		assertEquals(0x003456, filtered(ImageOps.MODE_ISOLATE, ImageOps.CHANNEL_CYAN)[0]);
		// Grey is (0x12 + 0x34 + 0x56) / 3 = 0x34.
		assertEquals(0x340000, filtered(ImageOps.MODE_GRAY, ImageOps.CHANNEL_RED)[0]);
		assertEquals(0x003400, filtered(ImageOps.MODE_GRAY, ImageOps.CHANNEL_GREEN)[0]);
		assertEquals(0x000034, filtered(ImageOps.MODE_GRAY, ImageOps.CHANNEL_BLUE)[0]);
		assertEquals(0x003434, filtered(ImageOps.MODE_GRAY, ImageOps.CHANNEL_CYAN)[0]);
		// Only length * height pixels are touched; an unknown mode touches none.
		assertEquals(0xFF123456, filtered(ImageOps.MODE_GRAY, ImageOps.CHANNEL_RED)[1]);
		assertEquals(0xFF123456, filtered(7, ImageOps.CHANNEL_RED)[0]);
	}

	@Test
	public void addImagesOverlapsTheShiftedLayers() {
		// 3x2 layers: A has red values 1..6, B has blue values 10..60.
		int[] a = { 0x10000, 0x20000, 0x30000, 0x40000, 0x50000, 0x60000 };
		int[] b = { 10, 20, 30, 40, 50, 60 };
		int[] result = new int[6];
		// With dx 1 and dy 0, each result pixel adds A at column x+1 to B at column x, e.g.
		// result[0] = a[1] + b[0] = 0x20000 + 10. The last column has no A pixel to its right and
		// stays 0.
		ImageOps.addImages(result, a, b, 3, 2, 1, 0);
		assertArrayEquals(new int[] { 0x20000 + 10, 0x30000 + 20, 0, 0x50000 + 40, 0x60000 + 50, 0 }, result);
		result = new int[6];
		// Only one column and one row overlap here, so result[0] = a[3] + b[2] is the only pixel
		// set.
		ImageOps.addImages(result, a, b, 3, 2, -2, 1);
		// A is read from row 1, B from column 2.
		assertArrayEquals(new int[] { 0x40000 + 30, 0, 0, 0, 0, 0 }, result);
		result = new int[6];
		// A negative dy reads B one row lower instead, e.g. result[0] = a[0] + b[3]; the bottom
		// row stays 0.
		ImageOps.addImages(result, a, b, 3, 2, 0, -1);
		assertArrayEquals(new int[] { 0x10000 + 40, 0x20000 + 50, 0x30000 + 60, 0, 0, 0 }, result);
		// A shift as large as the width (3) or the height (2) leaves no overlap, and addImages
		// then returns -1.
		assertEquals(-1L, ImageOps.addImages(result, a, b, 3, 2, 3, 0));
		assertEquals(-1L, ImageOps.addImages(result, a, b, 3, 2, 0, -2));
	}

	@Test
	public void scaleImageDownTakesEveryNthPixel() {
		Phone.start();
		int[] pixels = new int[16];
		for (int i = 0; i < 16; i++) {
			pixels[i] = 0xFF000000 | i;
		}
		Image source = Image.createRGBImage(pixels, 4, 4, false);
		// Power 0 returns the same Image object. Power 1 keeps every second pixel of every second
		// row, so pixels 0, 2, 8 and 10 of the 4x4 source remain; power 2 leaves a single row.
		assertSame(source, ImageOps.scaleImageDown(source, 0));
		Image half = ImageOps.scaleImageDown(source, 1);
		assertEquals(2, half.getWidth());
		int[] out = new int[4];
		half.getRGB(out, 0, 2, 0, 0, 2, 2);
		assertArrayEquals(new int[] { 0xFF000000, 0xFF000002, 0xFF000008, 0xFF00000A }, out);
		assertEquals(1, ImageOps.scaleImageDown(source, 2).getHeight());
	}
}
