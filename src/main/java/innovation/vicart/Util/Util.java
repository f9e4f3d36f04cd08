package innovation.vicart.Util;

import android.graphics.Bitmap;

public class Util {
    /** The picture that the screen before hands to SaveActivity; null means none. */
    public static Bitmap finalSaveBitmap;
}
