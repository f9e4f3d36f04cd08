/*
 * Shows the finished picture from Util.finalSaveBitmap and lets the user place it in an
 * aspect-ratio box, save it as a PNG or share it. Picking a ratio starts TaskCreateWidthHeight. It
 * measures rlParent just before the next draw, fits the ratio inside it with
 * increaseRatioWidthAndHeight, and resizes clRatio through callAfterGetWH. A blurred copy of the
 * picture sits behind, and two seek bars set the alpha of the blur and of the border view. The
 * isOrignal flag, set by the ratio picker, decides what saving and sharing export: the bare
 * userBitmap, or a snapshot of clRatio with everything drawn in it. findById must run before any
 * of this, because every handler reads the view fields it fills.
 */
package innovation.vicart.Save;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;
import com.vicart.familytree.photoframe.R;

import innovation.vicart.PictureFrames.StartActivity;
import innovation.vicart.PictureFrames.TransferBitmap;
import innovation.vicart.Util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * The activity is its own callback for both the ratio list and the blur seek bar; the filter seek
 * bar uses a separate anonymous listener.
 */
public class SaveActivity extends AppCompatActivity implements FitImageAdapter.OnFitImageItemClick, SeekBar.OnSeekBarChangeListener {

    //views
    private ImageView iconCross, ivUser, ivUserBlur;
    private TextView tvApply;
    private BorderMoveView ivUserBorder;
    private RecyclerView rvFit, rvFilter;
    private RelativeLayout rlParent, clRatio;
    private ConstraintLayout clFilterOption;
    private SeekBar seekBarFilter, seekBarBlur;
    private Bitmap userBitmap;

    SpinKitView pd;
    /**
     * Yields names of the form year_month_day_hour_minute_second, so two saves within the same
     * second get the same display name.
     */
    private static final String FORMAT = "yyyy_MM_dd_HH_mm_ss";
    private File image;
    private String value;
    /**
     * Width:height pairs for the ratio picker, read at index position - 1. Each value is
     * multiplied by 10 before fitting, but only the proportion matters, since
     * increaseRatioWidthAndHeight rescales to the frame; for example {16, 9} becomes 160x90.
     */
    int[][] fitRatioList = {
            {1, 1},
            {16, 9},
            {2, 1},
            {1, 1},
            {9, 16},
            {2, 1},
            {3, 1},
            {1, 1},
            {1, 1},
            {2, 3},
            {1, 1},
            {16, 9},
            {7, 10},
            {5, 8},
            {1, 2},
            {5, 4},
            {3, 4},
            {4, 3}
    };

    boolean isblend = false;
    /**
     * True means the export is userBitmap itself with no box; false means the export is a snapshot
     * of clRatio.
     */
    private boolean isOrignal = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_save);
        initView();
    }

    private void initView() {

        findById();

        //default
        userBitmap = Util.finalSaveBitmap == null ? BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher) : Util.finalSaveBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // userBitmap is a mutable copy of the shared bitmap, or the launcher icon if none was set,
        // so nothing done to it here changes Util.finalSaveBitmap.
        ivUser.setImageBitmap(userBitmap);

        BlurBuilder builder = new BlurBuilder();
        // The blur gets its own copy, so whatever BlurBuilder does to its input can't reach
        // userBitmap.
        ivUserBlur.setImageBitmap(builder.blur(this, userBitmap.copy(Bitmap.Config.ARGB_8888, true)));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        rvFit.setLayoutManager(linearLayoutManager);
        FitImageAdapter fitImageAdapter = new FitImageAdapter(this);
        rvFit.setAdapter(fitImageAdapter);

        LinearLayoutManager HorizontalLayout = new LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false);
        rvFilter.setLayoutManager(HorizontalLayout);

        seekBarFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // Unlike the blur bar, this passes the raw progress value without dividing it by
                // 100.
                ivUserBorder.setAlpha(progresValue);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarBlur.setOnSeekBarChangeListener(this);
        isOrignal = true;
        // Starts in the same state as picking position 0: a square 10x10 box, with the picture,
        // the blur and the blur bar hidden.
        new TaskCreateWidthHeight(rlParent, 10 * fitRatioList[0][0], 10 * fitRatioList[0][0], SaveActivity.this).execute();
        ivUserBlur.setVisibility(View.INVISIBLE);
        ivUser.setVisibility(View.INVISIBLE);
        seekBarBlur.setVisibility(View.INVISIBLE);
        // The spinner is shown for a fixed 4 seconds only when a network is connected;
        // TaskCreateWidthHeight shows and hides it as well.
        if (isNetworkAvailable(SaveActivity.this)){
            pd.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pd.setVisibility(View.INVISIBLE);
                }
            }, 4000);
        }

    }

    /**
     * Asks Play for review info asynchronously and launches the review flow only if that request
     * succeeded. Any exception in the callback is swallowed, so a failure just shows nothing.
     */
    public void showRateApp() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            try {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                    flow.addOnCompleteListener(task1 -> {
                        // The flow has finished; the app continues regardless of the result.
                    });
                }
            } catch (Exception ignored) {

            }
        });
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network at all, as well as when the active one
        // isn't connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        bundle.putString("mCameraFileName", value);
        super.onSaveInstanceState(bundle);
    }

    private void findById() {
        ivUser = findViewById(R.id.ivUser);
        ivUserBorder = findViewById(R.id.ivUserBorder);
        ivUserBlur = findViewById(R.id.ivUserBlur);
        rvFit = findViewById(R.id.rvFit);
        rvFilter = findViewById(R.id.rvFilter);
        seekBarFilter = findViewById(R.id.seekBarFilter);
        seekBarBlur = findViewById(R.id.seekBarBlur);
        rlParent = findViewById(R.id.rlParent);
        clRatio = findViewById(R.id.clRatio);
        clFilterOption = findViewById(R.id.clFilterOption);
        iconCross = findViewById(R.id.iconCross);
        tvApply = findViewById(R.id.tvApply);
        pd = findViewById(R.id.spin_kit);
    }

    @Override
    public void onFitImageRatioClick(int position) {
        // Position 0 is the "original" choice, which resets to the square box and hides the framed
        // layers. Any other position reads fitRatioList[position - 1], so valid positions are 1 to
        // 18 and anything larger throws ArrayIndexOutOfBoundsException.
        if (position == 0){
            isOrignal = true;
            new TaskCreateWidthHeight(rlParent, 10 * fitRatioList[0][0], 10 * fitRatioList[0][0], SaveActivity.this).execute();
            ivUserBlur.setVisibility(View.INVISIBLE);
            ivUser.setVisibility(View.INVISIBLE);
            seekBarBlur.setVisibility(View.INVISIBLE);
        } else {
            isOrignal = false;
            ivUserBlur.setVisibility(View.VISIBLE);
            ivUser.setVisibility(View.VISIBLE);
            seekBarBlur.setVisibility(View.VISIBLE);
            // For example, position 3 reads {2, 1} and asks for a 20x10 poster. The box then takes
            // the widest 2:1 shape that fits inside rlParent.
            new TaskCreateWidthHeight(rlParent, 10 * fitRatioList[position - 1][0], 10 * fitRatioList[position - 1][1], SaveActivity.this).execute();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progres, boolean fromUser) {

        // With a seek bar maximum of 100 this maps progress to an alpha from 0 to 1; for example,
        // 40 gives 0.4.
        ivUserBlur.setAlpha((float) progres / 100);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Snapshots a view through its drawing cache. The copy lets the result outlive the cache,
     * which is turned off again right after. getDrawingCache can return null for a view with no
     * size, and then copy throws.
     */
    public Bitmap getCache(View view) {
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        Bitmap finalImage = view.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
        view.setDrawingCacheEnabled(false);
        return finalImage;
    }

    /**
     * Runs on the UI thread from the pre-draw listener. It sets clRatio to the fitted size and
     * passes the same size to ivUserBorder, so the border view lays the bitmap out within the new
     * box.
     */
    public void callAfterGetWH(int viewWidth, int viewHeight) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) clRatio.getLayoutParams();
        params.width = viewWidth;
        params.height = viewHeight;
        clRatio.setLayoutParams(params);
        ivUserBorder.setBitmap(userBitmap, viewWidth, viewHeight);
    }


    public void clickBack(View view) {
        onBackPressed();
    }


    public void clickSave(View view) {
        new SaveImage(SaveActivity.this).execute();
    }

    public void clickShare(View view) {
        // When the permission is missing, this tap only requests it with code 200 and shares
        // nothing.
        int permissionChecker = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        if (permissionChecker != PackageManager.PERMISSION_GRANTED) {
            Log.d("permissionCheck", "clickShare: " + permissionChecker);
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 200);
        } else {
            if (isOrignal)
                toShare(userBitmap);
            else
                toShare(getCache(clRatio));
        }
    }

    /**
     * Goes back to StartActivity and finishes this screen, so it isn't left on the back stack.
     */
    public void clickHome(View view) {
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

    /**
     * Builds the export bitmap on the UI thread in onPreExecute, writes it in doInBackground, then
     * reports the result in onPostExecute with a toast.
     */
    class SaveImage extends AsyncTask<Void, Void, Void> {
        boolean isSaved = false;
        Bitmap savepicbmp = null;
        String fileName = null;
        Context controller;

        public SaveImage(Context controller) {
            this.controller = controller;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setVisibility(View.VISIBLE);

            // Runs on the UI thread because getCache reads the view hierarchy. Both branches
            // enlarge the result by 1.5, so 800x600 becomes 1200x900. If anything throws,
            // savepicbmp stays null and nothing is saved.
            try {
                if (isOrignal) {
                    savepicbmp = userBitmap;
                    savepicbmp = Bitmap.createScaledBitmap(savepicbmp, (int) (savepicbmp.getWidth() * 1.5f), (int) (savepicbmp.getHeight() * 1.5f), true);
                } else {
                    savepicbmp = getCache(clRatio);
                    savepicbmp = Bitmap.createScaledBitmap(savepicbmp, (int) (savepicbmp.getWidth() * 1.5f), (int) (savepicbmp.getHeight() * 1.5f), true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A null bitmap means onPreExecute failed; isSaved stays false, so the user sees the
            // "not saved" toast.
            if (savepicbmp == null) return null;
            try {
                // The app name string becomes the subfolder under Pictures.
                saveImageQ(SaveActivity.this, savepicbmp, getResources().getString(R.string.app_name));
                isSaved = true;
                Log.d("TAG", "doInBackground: " + getResources().getString(R.string.app_name));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            Toast.makeText(getApplicationContext(), getResources().getString(isSaved ? R.string.image_saved : R.string.image_not_saved), Toast.LENGTH_SHORT).show();
            pd.setVisibility(View.INVISIBLE);

            // The rate prompt shows only while TransferBitmap.isShowCount is true. It clears the
            // flag first, so the prompt appears at most once each time the flag is set.
            if (TransferBitmap.isShowCount){
                TransferBitmap.isShowCount = false;
                showRateApp();
            }
        }

        void updateMedia(String mediaPath) {
            MediaScannerConnection.scanFile(controller, new String[]{mediaPath}, null, null);
        }
    }

    public void clickFilter(View view) {
        clFilterOption.setVisibility(View.VISIBLE);
        iconCross.setVisibility(View.VISIBLE);
        tvApply.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open filter panel; the next one deletes image, if it
        // is set, and leaves the screen.
        if (clFilterOption.getVisibility() == View.VISIBLE) {
            clFilterOption.setVisibility(View.INVISIBLE);
            iconCross.setVisibility(View.INVISIBLE);
            tvApply.setVisibility(View.INVISIBLE);
        } else {
            if (image != null) {
                image.delete();
            }
            super.onBackPressed();
        }

    }

    /**
     * Writes the bitmap as a PNG under Pictures/<path>. On Android Q and later it inserts a
     * MediaStore row with a relative path and writes through the resolver. Earlier versions write
     * a file directly into the public Pictures folder. It returns the content Uri, or a file Uri
     * for the direct write.
     */
    private Uri saveImageQ(final Context context, final Bitmap bitmap, String path) throws IOException {
        OutputStream outputStream;
        String fileName = null;
        try {
            // If formatting fails, fileName stays null and is still used for the record or the
            // file.
            fileName = new SimpleDateFormat(FORMAT).format(new Date()) + ".png";
        } catch (Exception ignored) {
        }

        File file = null;
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ContentResolver resolver = context.getContentResolver();
            final ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES
                    + File.separator + path);

            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            if (imageUri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            outputStream = resolver.openOutputStream(imageUri);
        } else {
            File pictureFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + path);
            if (!pictureFolder.exists()) {
                // mkdir creates only this last folder level, and its result isn't checked.
                pictureFolder.mkdir();
            }
            file = new File(pictureFolder, fileName);
            outputStream = new FileOutputStream(file);
            imageUri = null;
        }

        try {
            // compress reports failure by returning false, which is turned into an IOException
            // here. The finally block closes the stream on both paths.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                throw new IOException("Failed to save bitmap.");
            }
            outputStream.flush();

        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }

        // Files written directly to storage still need to be indexed by the media scanner
        if (file != null) {
            // Only the direct-file path needs scanning; a MediaStore insert is already indexed.
            MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
            imageUri = Uri.fromFile(file);
        }

        return imageUri;
    }

    /**
     * Each share inserts a new MediaStore image titled "title", writes the PNG into it, and
     * attaches its Uri to an ACTION_SEND chooser along with a store link. Any failure, including a
     * null Uri from the insert, is printed and returns without opening the chooser.
     */
    public void toShare(Bitmap bitmap) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_TEXT, "I love " +
                getString(R.string.app_name) + " App. Try it \n " +
                "https://play.google.com/store/apps/details?id=" + getPackageName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "title");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Content resolver will process the contentvalues
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Send image to default application for sharing.

        try {
            OutputStream outstream = getContentResolver().openOutputStream(uri);
            // Compresses an ARGB_8888 copy, which normalises the pixel format of the snapshot or
            // the bitmap before it is encoded.
            boolean written = bitmap.copy(Bitmap.Config.ARGB_8888, false).compress(Bitmap.CompressFormat.PNG, 100, outstream);
            outstream.close();
            // The stream is already closed by this point, so a failed write still leaves a blank
            // MediaStore entry behind.
            if (!written) throw new IOException("Failed to share bitmap.");
        } catch (Exception e) {
            System.err.println(e.toString());
            return;
        }
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, "Share Image"));
    }

    /**
     * Scales an image size so it just fits inside the frame while keeping its proportions. Each
     * ratio (image - frame) / image equals 1 - frame/image. Taking the larger ratio picks the side
     * that limits the scale, and resizePercentage works out to frame/image for that side. For
     * example, a 1000x800 frame with a 160x90 image gives -5.25 and -7.89. The larger is -5.25, so
     * the scale is 6.25 and the result is 1000x562.
     */
    public int[] increaseRatioWidthAndHeight(float frameWidth, float frameHeight, float imageWidth, float imageHeight) {
        float differenceRatio;
        float resizePercentage;
        int resizedWidth;
        int resizedHeight;
        float widthDifferRatio, heightDifferRatio;

        widthDifferRatio = (imageWidth - frameWidth) / imageWidth;
        heightDifferRatio = (imageHeight - frameHeight) / imageHeight;

        differenceRatio = widthDifferRatio > heightDifferRatio ? widthDifferRatio : heightDifferRatio;
        resizePercentage = (-1 * differenceRatio) + 1;
        resizedHeight = (int) (imageHeight * resizePercentage);
        resizedWidth = (int) (imageWidth * resizePercentage);
        return new int[]{resizedWidth, resizedHeight};
    }

    /**
     * Its background step is empty, so the task only shows the spinner, registers a one-time
     * pre-draw listener on baseLayout, and hides the spinner again in onPostExecute.
     */
    class TaskCreateWidthHeight extends AsyncTask<Void, Void, Void> {
        private int viewWidth;
        private int viewHeight;
        RelativeLayout baseLayout;
        int posterWidth, posterHeight;

        /**
         * The Context argument is accepted but not stored.
         */
        public TaskCreateWidthHeight(RelativeLayout baseLayout, int posterWidth, int posterHeight, Context mContext) {
            this.baseLayout = baseLayout;
            this.posterWidth = posterWidth;
            this.posterHeight = posterHeight;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setVisibility(View.VISIBLE);

                    // The listener removes itself on its first call, so each task records
                    // rlParent's measured size once and sizes the box from it. Returning true lets
                    // that frame draw.
                    baseLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself on its first call, so each task measures
                            // rlParent only once. Returning true lets that frame draw.
                            baseLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                            viewWidth = baseLayout.getMeasuredWidth();
                            viewHeight = baseLayout.getMeasuredHeight();
                            final int[] widthHeight = increaseRatioWidthAndHeight(viewWidth, viewHeight, posterWidth, posterHeight);
                            callAfterGetWH(widthHeight[0], widthHeight[1]);
                            return true;
                        }
                    });
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The spinner is hidden only if it is currently showing.
            if (pd.isShown())
                pd.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }


    }
}
