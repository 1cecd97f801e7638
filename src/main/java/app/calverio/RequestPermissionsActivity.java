/*
 * Holds an activity back until a fixed list of permissions is granted. A caller invokes
 * startPermissionActivity; if any permission is missing, it opens this screen carrying the
 * caller's own intent and finishes the caller. This screen requests every permission at once and,
 * once all are granted, restarts the saved intent with no transition animation.
 */
package app.calverio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;

public class RequestPermissionsActivity extends Activity {

    private static final int PERMISSIONS_REQUEST_ALL_PERMISSIONS = 999;
    public static final String PREVIOUS_ACTIVITY_INTENT = "previous_intent";

    /**
     * The same array drives both the check and the request. Normal permissions such as INTERNET or
     * WAKE_LOCK are granted at install, so only the contacts, phone-state and SMS entries reach
     * the user as prompts.
     */
    private static String[] permissions =
            new String[]
                    {
                            "android.permission.INTERNET",
                            "android.permission.READ_CONTACTS",
                            "android.permission.READ_PHONE_STATE",
                            "android.permission.WAKE_LOCK",
                            "android.permission.ACCESS_NETWORK_STATE",
                            "android.permission.RECEIVE_BOOT_COMPLETED",
                            "android.permission.RECEIVE_SMS",

                    };

    private Intent mPreviousActivityIntent;

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        // Expects an intent built by startPermissionActivity, which stores the caller's intent
        // under this key.
        mPreviousActivityIntent = (Intent) getIntent().getExtras().get(PREVIOUS_ACTIVITY_INTENT);
        requestPermissions();
    }

    /**
     * Returns true when it redirected, so the caller should stop its own setup, and false when
     * everything is already granted.
     */
    public static boolean startPermissionActivity(Activity inActivity) {
        if (!hasPermissions(inActivity)) {
            final Intent intent = new Intent(inActivity, RequestPermissionsActivity.class);
            intent.putExtra(PREVIOUS_ACTIVITY_INTENT, inActivity.getIntent());
            inActivity.startActivity(intent);
            inActivity.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int inRequestCode, String[] inPermissions, int[] inGrantResults) {
        // If any permission is denied, the request is shown again. It repeats until all are
        // granted, unless one was denied for good: the system would answer at once, so the
        // screen closes instead.
        if (isAllGranted(inGrantResults)) {
            // setFlags replaces any flags already on the saved intent; together with
            // overridePendingTransition(0, 0) the switch back shows no animation.
            mPreviousActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(mPreviousActivityIntent);
            finish();
            overridePendingTransition(0, 0);
        } else {
            for (int i = 0; i < inPermissions.length; i++) {
                if (inGrantResults[i] != PackageManager.PERMISSION_GRANTED
                        && !shouldShowRequestPermissionRationale(inPermissions[i])) {
                    finish();
                    return;
                }
            }
            requestPermissions();
        }
    }

    /**
     * An empty array, which Android passes when a request is interrupted, counts as all granted.
     */
    private boolean isAllGranted(int[] inGrantResults) {
        for (int result : inGrantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissions() {
        Trace.beginSection("requestPermissions");
        requestPermissions(permissions, PERMISSIONS_REQUEST_ALL_PERMISSIONS);
        Trace.endSection();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermissions(Context inContext) {
        Trace.beginSection("hasPermission");
        try {
            for (String permission : permissions) {
                // Stops at the first permission that is not granted; the finally block closes the
                // trace section on this early return too.
                if (inContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

            return true;
        } finally {
            Trace.endSection();
        }
    }

}
