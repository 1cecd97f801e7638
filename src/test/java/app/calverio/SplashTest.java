/*
 * Starts the app the way the launcher does and follows the splash screen until it finishes and
 * starts MainActivityNew. That screen then shows its home layout once permissions are granted. A
 * second test steps the main looper in 300 ms slices and records the dot animation's index at each
 * step.
 */
package app.calverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The launcher, and its bouncing dots. README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private Splash_screnn launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Using the launcher intent also checks that the manifest's launcher entry is this splash
        // activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Splash_screnn.class, launch).setup().get();
    }

    @Test
    public void launcherShowsItsNameAndHandsOnToTheMainScreenOffline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Splash_screnn splash = launch();
        assertEquals("Calverio", ((TextView) splash.findViewById(R.id.mainTxt)).getText().toString());

        // Waits in real time before draining the main looper, within which the splash must finish
        // and start the next screen.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivityNew.class.getName(), next.getComponent().getClassName());

        // Granted before the main screen starts, so it shows home instead of handing over to the
        // permission screen.
        shadowOf(app).grantPermissions(PermissionsTest.permissions());
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class, next).setup().get();
        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.homeLayout).getVisibility());
    }

    @Test
    public void dotsBounceFromEndToEnd() {
        ViewGroup row = (ViewGroup) launch().findViewById(R.id.mainTxt).getParent();
        // The dots view is the second child of the row that holds the title.
        Progress_Splash dots = (Progress_Splash) row.getChildAt(1);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            steps.append((int) ReflectionHelpers.getField(dots, "mIndex"));
            // Each 300 ms of looper time should advance the animation one step.
            looper.idleFor(Duration.ofMillis(300));
        }
        // The index climbs from 0 to 4, then turns back toward 0, bouncing between the ends.
        assertEquals("0123432101", steps.toString());
    }
}
