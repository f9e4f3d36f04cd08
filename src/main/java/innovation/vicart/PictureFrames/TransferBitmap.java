package innovation.vicart.PictureFrames;

public class TransferBitmap {
    /** True until the first save has asked for a review. */
    public static boolean isShowCount = true;
}
