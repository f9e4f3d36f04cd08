package innovation.vicart.Save;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a picture with a box blur over its pixels, across then down, computed in plain Java.
 */
public class BlurBuilder {
    private static final int RADIUS = 8;

    /** Blurs the given mutable bitmap in place and returns it. */
    public Bitmap blur(Context context, Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        int[] across = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        boxBlur(pixels, across, height, width, width, 1);
        boxBlur(across, pixels, width, 1, height, width);
        image.setPixels(pixels, 0, width, 0, 0, width, height);
        return image;
    }

    /**
     * Sets each pixel of out to the mean of the 2 * RADIUS + 1 pixels of in around it on its line,
     * repeating the end pixels past the ends. Line l starts at l * lineStep and its pixels lie step apart.
     */
    private static void boxBlur(int[] in, int[] out, int lines, int lineStep, int length, int step) {
        int count = 2 * RADIUS + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = i - RADIUS; k <= i + RADIUS; k++) {
                    int color = in[start + Math.min(length - 1, Math.max(0, k)) * step];
                    a += color >>> 24;
                    r += (color >> 16) & 0xff;
                    g += (color >> 8) & 0xff;
                    b += color & 0xff;
                }
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
    }
}
