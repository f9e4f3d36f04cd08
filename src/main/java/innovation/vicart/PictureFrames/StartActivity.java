/*
 * Home screen: shows its layout, and clickStart opens SaveActivity on top of it.
 */
package innovation.vicart.PictureFrames;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.vicart.familytree.photoframe.R;

import innovation.vicart.Save.SaveActivity;

/** The home screen: its one button opens the save screen. */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
    }

    /**
     * Fits the shape of a click handler that takes a View, and ignores the view; this screen is
     * not finished, so it stays on the back stack.
     */
    public void clickStart(View view) {
        startActivity(new Intent(this, SaveActivity.class));
    }
}
