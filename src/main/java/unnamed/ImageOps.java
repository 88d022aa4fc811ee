/*
 * Helpers for packed 0xRRGGBB int pixels. The colour filter keeps or grays pixels into chosen
 * channels, the merge adds two equal-sized arrays with a shift between them, and the downscale
 * shrinks an Image by a power of two using nearest neighbours. The filter and the merge rewrite
 * caller arrays in place and return the elapsed milliseconds. The merge returns -1 when the shift
 * leaves no overlap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image operations.
 */

public final class ImageOps {

	/**
	 * These are the values passed as mode and color to applyColorFilter; any other value leaves
	 * the pixels unchanged.
	 */
	public static byte MODE_ISOLATE = 0;
	public static byte MODE_GRAY = 1;
	public static byte CHANNEL_RED = 1;
	public static byte CHANNEL_GREEN = 2;
	public static byte CHANNEL_BLUE = 3;
	public static byte CHANNEL_CYAN = 4;

	/**
	 * length is the row width, and only the first length*height entries are rewritten; alpha is
	 * dropped because each channel is masked with 0xFF.
	 */
	public static long applyColorFilter(int[] pixels, int length, int height, int color, int mode) {
        long time = System.currentTimeMillis();
        int size = length * height;
        int pixel;
        if(mode == MODE_ISOLATE) {
            for(int k = 0; k < size; k++) {
                pixel = pixels[k];
                if(color == CHANNEL_RED) {
                    pixels[k] = ((pixel >> 16) & 0xFF) << 16;
                    continue;
                }
                if(color == CHANNEL_GREEN) {
                    pixels[k] = ((pixel >> 8) & 0xFF) << 8;
                    continue;
                }
                if(color == CHANNEL_BLUE) {
                    pixels[k] = pixel & 0xFF;
                    continue;
                }
                if(color == CHANNEL_CYAN) {
                    int green = ((pixel >> 8) & 0xFF) << 8;
                    int blue = pixel & 0xFF;
                    // Cyan keeps both green and blue; their bit fields don't overlap, so this sum
                    // equals a bitwise OR.
                    pixels[k] = green + blue;
                }
            }

        } else
        if(mode == MODE_GRAY) {
            for(int k = 0; k < size; k++) {
                pixel = pixels[k];
                // Integer mean of the three channels: R=90, G=60, B=30 gives 60, which is then
                // written into the chosen channel or channels.
                int gray = (((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) / 3;
                if(color == CHANNEL_RED) {
                    pixels[k] = gray << 16;
                } else
                if(color == CHANNEL_GREEN) {
                    pixels[k] = gray << 8;
                } else
                if(color == CHANNEL_BLUE) {
                    pixels[k] = gray;
                } else
                if(color == CHANNEL_CYAN) {
                    pixels[k] = (gray << 8) + gray;
                }
            }

        }
        return System.currentTimeMillis() - time;
    }

    private static int getPixel(int pixels[], int width, int x, int y)
    {
        return pixels[width * y + x];
    }

    private static void setPixel(int pixels[], int width, int x, int y, int value)
    {
        pixels[width * y + x] = value;
    }

    public static long addImages(int result[], int imageA[], int imageB[], int w, int h, int offsetX, int offsetY)
    {
        long time = System.currentTimeMillis();
        // The result holds only the overlap, w2 x h2 pixels at result's top-left, and w is the row
        // stride for all three arrays; result outside that area is left untouched.
        int w2 = w - Math.abs(offsetX);
        int h2 = h - Math.abs(offsetY);
        if(w2 < 1 || h2 < 1) {
            return -1L;
        }
        int x1 = 0;
        int x2 = 0;
        // A positive offset reads A that far in and B from 0, and a negative offset swaps the
        // roles; e.g. w=100, offsetX=5 gives w2=95, x1=5, x2=0.
        if(offsetX > 0) {
            x1 = offsetX;
        } else {
            x2 = Math.abs(offsetX);
        }
        int y1 = 0;
        int y2 = 0;
        if(offsetY > 0) {
            y1 = offsetY;
        } else {
            y2 = Math.abs(offsetY);
        }
        for(int y = 0; y < h2; y++) {
            for(int x = 0; x < w2; x++) {
                // This is plain int addition, so it equals a channel merge only when A and B use
                // disjoint channels, as red- and cyan-filtered pixels do.
                int sum = getPixel(imageA, w, x1 + x, y1 + y) + getPixel(imageB, w, x2 + x, y2 + y);
                setPixel(result, w, x, y, sum);
            }

        }

        return System.currentTimeMillis() - time;
    }

    /**
     * Scales down an image by factor of 2**pow2 (i.e. pow2=2 means divide by 2^2=4) using nearest-neighbor scaling.
     * Uses the clipping rect.
     */
    public static Image scaleImageDown(Image source, int pow2)
    {
        int wSrc = source.getWidth();
        int hSrc = source.getHeight();
        int wTarget = wSrc >> pow2;
        int hTarget = hSrc >> pow2;

        // A pow2 of 0 returns the source Image itself, not a new one.
        if(pow2 == 0) {
            return source;
        }
        Image target = Image.createImage(wTarget, hTarget);
        Graphics g = target.getGraphics();

        // Each target pixel is drawn by clipping to that single pixel and shifting the source so
        // that source pixel (x*divisor, y*divisor) lands on it; pow2=1 maps target (3,2) to source
        // (6,4).
        int divisor = 1 << pow2;
        for(int y = 0; y < hTarget; y++) {
            for(int x = 0; x < wTarget; x++) {
                g.setClip(x, y, 1, 1);
                g.drawImage(source, x-x*divisor, y-y*divisor, Graphics.LEFT|Graphics.TOP);
            }
        }

        return target;
    }
}
