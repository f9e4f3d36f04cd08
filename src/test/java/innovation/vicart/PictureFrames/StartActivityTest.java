/*
 * Robolectric test of the launch path: the launcher intent must name StartActivity, and clicking
 * btnStart must start SaveActivity, which must still be open once the main looper has drained.
 */
package innovation.vicart.PictureFrames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.vicart.familytree.photoframe.R;

import innovation.vicart.Save.SaveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherOpensStartWhoseButtonOpensTheSaveScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry, so the test fails if the launcher points at
        // another activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());

        start.findViewById(R.id.btnStart).performClick();
        // Robolectric only records the intent that was started, so the test builds SaveActivity
        // from that intent itself.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, next).setup().get();
        // Runs work that the new screen posted during setup, so a finish() queued there shows up
        // in isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(save.isFinishing());
    }
}
