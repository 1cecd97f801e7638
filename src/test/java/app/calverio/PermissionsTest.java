/*
 * Checks the hand-over between MainActivityNew and RequestPermissionsActivity. With nothing
 * granted, the main screen finishes and starts the permission screen, which asks for its whole
 * list at once. The test feeds results back by hand. A denial with a rationale asks again, a
 * denial without one closes the screen, and full grants start the main screen again. Other test
 * classes reuse the permission list and the started-intent search from here.
 */
package app.calverio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The permission screen, reached from the main screen while a permission is missing. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Read by reflection from the activity's private static array, so tests always grant what the
     * app really requests.
     */
    static String[] permissions() {
        return ReflectionHelpers.getStaticField(RequestPermissionsActivity.class, "permissions");
    }

    /** The started intent that names cls, read past the others that the activity started. */
    static Intent started(Activity activity, Class<?> cls) {
        // Drains the shadow's queue of started activities and skips those without a component or
        // with another class. The search consumes everything up to the match.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) return next;
        }
        throw new AssertionError(cls.getName() + " was not started");
    }

    @Test
    public void missingPermissionHandsOverUntilAllAreGranted() {
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        // With no grants the main screen finishes at once instead of showing settings.
        assertTrue(main.isFinishing());
        Intent toPermissions = started(main, RequestPermissionsActivity.class);

        RequestPermissionsActivity screen = Robolectric.buildActivity(RequestPermissionsActivity.class, toPermissions).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(permissions(), asked.requestedPermissions);

        int[] results = new int[permissions().length];
        // A new int array is all zeros, which is PERMISSION_GRANTED, so only index 1 is denied.
        results[1] = PackageManager.PERMISSION_DENIED;
        // A rationale to show marks the denial as not final, so the screen should ask again.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(permissions()[1], true);
        // Activity refuses a new permission request while this flag is set, and the results are
        // fed in by hand, so it is cleared first.
        ReflectionHelpers.setField(screen, "mHasCurrentPermissionsRequest", false);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // A different request object proves that the screen asked again.
        assertNotSame(asked, shadowOf(screen).getLastRequestedPermission());

        results[1] = PackageManager.PERMISSION_GRANTED;
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        assertTrue(screen.isFinishing());
        // Once everything is granted, the screen finishes and starts the main screen again.
        started(screen, MainActivityNew.class);
    }

    @Test
    public void permissionDeniedForGoodClosesTheScreenInsteadOfAskingAgain() {
        MainActivityNew main = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        RequestPermissionsActivity screen = Robolectric.buildActivity(RequestPermissionsActivity.class,
                started(main, RequestPermissionsActivity.class)).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();

        int[] results = new int[permissions().length];
        results[1] = PackageManager.PERMISSION_DENIED;
        // No rationale is set here, so the denial is final.
        ReflectionHelpers.setField(screen, "mHasCurrentPermissionsRequest", false);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // The same request object means nothing was asked again.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
        assertTrue(screen.isFinishing());
    }
}
