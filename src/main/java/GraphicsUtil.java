import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    private static Random rand = new Random();

    /** 0 至 n-1 */
    public static final int random(int n) {
        // n must be positive; Random.nextInt throws otherwise.
        return rand.nextInt(n);
    }

    /**
     * Fills a rectangle in one 0xAARRGGBB colour, blended over what is drawn. MicroEmulator's
     * drawRGB writes the alpha into the screen instead of blending it, so an image with alpha is
     * drawn.
     */
    public static final void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++)
            rgb[i] = argb;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the top-left corner of the
        // image.
        g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, 20);
    }
}
