/*
 * Robolectric tests for the save screen, run with native graphics so that bitmaps are really
 * drawn, compared and PNG-encoded. setUp resets the static review flag, hands SaveActivity an
 * 80x60 picture through Util.finalSaveBitmap and opens the screen. Each test then drives the
 * screen through its views, its click methods and the shadowed content resolver. Saves and shares
 * are checked by registering an output stream for the MediaStore Uri the next insert will get,
 * then decoding the PNG bytes written to it.
 */
package innovation.vicart.Save;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.vicart.familytree.photoframe.R;

import innovation.vicart.PictureFrames.StartActivity;
import innovation.vicart.PictureFrames.TransferBitmap;
import innovation.vicart.Util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveActivityTest {
    /**
     * Prefix of the Uris that inserts into the shadowed content resolver return; each insert
     * appends its own id.
     */
    private static final String MEDIA = "content://media/external/images/media/";
    private SaveActivity activity;

    @Before
    public void setUp() {
        // Makes AsyncTask work run inline, so background work that the screen starts finishes
        // within the test's idle calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The flag is static and a save clears it, so it must be reset here or the order of the
        // tests would change the review test's outcome.
        TransferBitmap.isShowCount = true;
        Util.finalSaveBitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        Util.finalSaveBitmap.eraseColor(Color.RED);
        // The single blue pixel keeps the picture from being one flat colour, so its blur differs
        // from it and the first test can tell the two apart.
        Util.finalSaveBitmap.setPixel(40, 30, Color.BLUE);
        activity = open();
    }

    private static SaveActivity open() {
        SaveActivity activity = Robolectric.buildActivity(SaveActivity.class).setup().get();
        // Lets posted work and the first layout pass run, so view sizes and bitmaps are ready
        // before a test reads them.
        idle(100);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void chooseFit(int position) {
        RecyclerView rvFit = view(R.id.rvFit);
        // Returns null if that row has not been laid out, which is why the screen is opened and
        // idled first.
        rvFit.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(100);
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void opensWithThePictureItsBlurAndTheFitList() {
        assertTrue(shown(view(R.id.ivUser)).sameAs(Util.finalSaveBitmap));
        assertTrue(shown(view(R.id.ivUserBorder)).sameAs(Util.finalSaveBitmap));
        assertFalse(shown(view(R.id.ivUserBlur)).sameAs(Util.finalSaveBitmap));
        // One Original row plus one row per ratio.
        assertEquals(19, ((RecyclerView) view(R.id.rvFit)).getAdapter().getItemCount());

        // With no picture handed over, the screen falls back to the launcher icon.
        Util.finalSaveBitmap = null;
        activity = open();
        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
        assertTrue(shown(view(R.id.ivUser)).sameAs(icon));
    }

    @Test
    public void choosingAFitSizesTheBoxAndShowsTheBlurLayer() {
        View box = view(R.id.clRatio);
        View parent = view(R.id.rlParent);
        assertTrue(box.getWidth() > 0);
        assertEquals(box.getWidth(), box.getHeight());

        // Row 2 is fitRatioList[1], which the height check shows to be 16:9; for example, a parent
        // 1080 wide gives a box 607 high, because the division is integer.
        chooseFit(2);
        assertEquals(parent.getWidth(), box.getWidth());
        assertEquals(parent.getWidth() * 9 / 16, box.getHeight());
        for (int id : new int[]{R.id.ivUserBlur, R.id.ivUser, R.id.seekBarBlur}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }

        // Row 0 is Original: the box goes back to square, and the blur layer, the picture and the
        // blur bar are hidden.
        chooseFit(0);
        assertEquals(box.getWidth(), box.getHeight());
        for (int id : new int[]{R.id.ivUserBlur, R.id.ivUser, R.id.seekBarBlur}) {
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        }
    }

    @Test
    public void blurBarSetsTheBlurLayersAlpha() {
        ((SeekBar) view(R.id.seekBarBlur)).setProgress(50);
        // A progress of 50 gives an alpha of 0.5.
        assertEquals(0.5f, view(R.id.ivUserBlur).getAlpha(), 0.001f);
    }

    @Test
    public void filterPanelSetsThePicturesAlphaAndBackClosesItFirst() {
        activity.clickFilter(null);
        for (int id : new int[]{R.id.clFilterOption, R.id.iconCross, R.id.tvApply}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        ((SeekBar) view(R.id.seekBarFilter)).setProgress(100);
        // A progress of 100 arrives unchanged as an image alpha of 100 and is not rescaled to the
        // 0..255 range.
        assertEquals(100, ((ImageView) view(R.id.ivUserBorder)).getImageAlpha());

        view(R.id.tvApply).performClick();
        assertEquals(View.INVISIBLE, view(R.id.clFilterOption).getVisibility());
        assertFalse(activity.isFinishing());
        // Once Apply has closed the panel, Back finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dragMovesThePicture() {
        View border = view(R.id.ivUserBorder);
        float[] before = new float[9];
        ((ImageView) border).getImageMatrix().getValues(before);
        long now = SystemClock.uptimeMillis();
        border.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        border.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30, 25, 0));
        float[] after = new float[9];
        ((ImageView) border).getImageMatrix().getValues(after);
        // Matrix values 2 and 5 are the x and y translations; the move from (10,10) to (30,25)
        // must shift them by 20 and 15.
        assertEquals(before[2] + 20, after[2], 0.001f);
        assertEquals(before[5] + 15, after[5], 0.001f);
    }

    /** Registers the stream for the mediaId-th insert, which MediaStore's Uri ends with here. */
    private ByteArrayOutputStream media(int mediaId) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Bytes the activity writes to that Uri land in this buffer, so callers can decode them as
        // the saved PNG.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(MEDIA + mediaId), png);
        return png;
    }

    private ByteArrayOutputStream save(int mediaId) {
        ByteArrayOutputStream png = media(mediaId);
        activity.clickSave(null);
        idle(100);
        return png;
    }

    @Test
    public void saveWritesAnEnlargedPngThroughMediaStore() {
        byte[] png = save(1).toByteArray();
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The 80x60 picture comes back at 120x90, which is 1.5 times each side.
        assertEquals(120, saved.getWidth());
        assertEquals(90, saved.getHeight());
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The name is four digits followed by five underscore-led two-digit groups, ending in
        // .png.
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("\\d{4}(_\\d\\d){5}\\.png"));
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures/Picture Frames", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());

        // The second insert gets id 2; a stream that fails on its first byte must make the save
        // report failure.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(MEDIA + 2), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        activity.clickSave(null);
        idle(100);
        assertEquals("Image not saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheFirstSaveAsksForAReview() {
        save(1);
        assertFalse(TransferBitmap.isShowCount);
        // Review requests are counted as log lines under the PlayCore tag, and the second save
        // must add none.
        int asked = ShadowLog.getLogsForTag("PlayCore").size();
        assertTrue(asked > 0);
        save(2);
        assertEquals(asked, ShadowLog.getLogsForTag("PlayCore").size());
    }

    @Test
    public void shareAsksForStorageThenSendsTheBoxSnapshot() {
        activity.clickShare(null);
        // Without the storage permission, share only asks for it: the permission request is the
        // one activity started, and no chooser follows.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Switching to 16:9 makes the box non-square, so the size check below proves that the
        // share sends a snapshot of the box and not the picture.
        chooseFit(2);
        ByteArrayOutputStream png = media(1);
        activity.clickShare(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(MEDIA + 1), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("I love Picture Frames App"));
        Bitmap shared = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // The shared image matches the box's on-screen size, whereas a save enlarges the picture.
        assertEquals(view(R.id.clRatio).getWidth(), shared.getWidth());
        assertEquals(view(R.id.clRatio).getHeight(), shared.getHeight());
    }

    @Test
    public void homeOpensStartAndClosesTheSaveScreen() {
        activity.clickHome(null);
        assertEquals(StartActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Home also finishes this screen, so it does not stay beneath StartActivity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void boxScalesToTheTighterSideOfTheFrame() {
        // A 1000x800 frame with a 10:10 ratio scales by min(1000/10, 800/10) = 80, giving 800x800;
        // with 20:10 it scales by min(50, 80) = 50, giving 1000x500.
        assertArrayEquals(new int[]{800, 800}, activity.increaseRatioWidthAndHeight(1000, 800, 10, 10));
        assertArrayEquals(new int[]{1000, 500}, activity.increaseRatioWidthAndHeight(1000, 800, 20, 10));
    }

    @Test
    public void blurMixesTwoColoursAcrossAnEdge() {
        Bitmap image = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 10; y++) {
                image.setPixel(x, y, Color.BLUE);
            }
        }
        Bitmap blurred = new BlurBuilder().blur(activity, image);
        // With radius 8, the window around x = 19 is x = 11..27, which holds 9 red and 8 blue
        // pixels, so red is 255*9/17 = 135 and blue is 255*8/17 = 120.
        int edge = blurred.getPixel(19, 5);
        assertTrue(Color.red(edge) > 0 && Color.blue(edge) > 0);
        // The clamped window repeats red at x = 0 and blue at x = 39, so both ends keep their
        // colour exactly; the pass down each column changes nothing because all rows are equal.
        assertEquals(Color.RED, blurred.getPixel(0, 5));
        assertEquals(Color.BLUE, blurred.getPixel(39, 5));
    }
}
