/*
 * Exercises the settings screen through its views. Each test launches MainActivityNew with every
 * permission granted, then changes switches, spinners, seek bars and text fields. It checks both
 * the Constant statics and the values a fresh launch reads back from shared preferences. A seek
 * bar change only counts once its release callback runs, which the release helper fires by hand.
 * Other tests follow what the screen starts: the service, the voice-data check, the Xiaomi
 * autostart prompt, help and rating dialogs, and store links.
 */
package app.calverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, launched with every permission granted. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityNewTest {
    /**
     * Without these grants the screen finishes and hands over to the permission screen, as
     * PermissionsTest shows.
     */
    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsTest.permissions());
    }

    /**
     * The launch itself starts activities, such as the voice-data check, so they are cleared and
     * later assertions see only what the test caused.
     */
    private static MainActivityNew launch() {
        MainActivityNew activity = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * Refers to the same preference file the screen loads from, so tests can seed or inspect saved
     * settings.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivityNew.MyPREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * setProgress alone does not save or speak; the screen acts on release, so onStopTrackingTouch
     * is called directly.
     */
    private static void release(Activity activity, int seekBarId, int progress) {
        SeekBar seekBar = activity.findViewById(seekBarId);
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    private static boolean checked(Activity activity, int switchId) {
        return ((Switch) activity.findViewById(switchId)).isChecked();
    }

    private static int progress(Activity activity, int seekBarId) {
        return ((SeekBar) activity.findViewById(seekBarId)).getProgress();
    }

    private static String text(Activity activity, int editTextId) {
        return ((EditText) activity.findViewById(editTextId)).getText().toString();
    }

    @Test
    public void startLoadsTheSavedSettingsAndStartsTheService() {
        // Seeded before launch, so the screen must take these values instead of its defaults,
        // while keys left unset, such as speakName, fall back.
        prefs().edit().putBoolean("announceUnknownNumber", false).putInt("repeat", 4)
                .putFloat("pitchSMS", 1.5f).putString("messagePrefix", "wrote").apply();
        MainActivityNew activity = Robolectric.buildActivity(MainActivityNew.class).setup().get();

        assertFalse(Constant.announceUnknownNumber);
        assertFalse(checked(activity, R.id.s_annUnknownNo));
        assertTrue(checked(activity, R.id.s_speakName));
        assertEquals(4, Constant.repeat);
        // The spinner position equals the stored repeat count.
        assertEquals(4, ((Spinner) activity.findViewById(R.id.repeatNo)).getSelectedItemPosition());
        assertEquals(1.5f, Constant.sms_pitch, 0);
        // Seek bar progress is the value times 50, so pitch 1.5 shows as 75.
        assertEquals(75, progress(activity, R.id.smsPitchSeekbar));
        assertEquals("wrote", Constant.message_Prefix);
        assertEquals("wrote", text(activity, R.id.et_messagePrefix));
        // Starting the screen also starts CallService.
        assertEquals(CallService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void failedVoiceDataCheckAsksToInstallIt() {
        MainActivityNew activity = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        // The first activity started for a result is the voice-data check, and its intent is
        // reused to deliver the reply.
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(activity).clearNextStartedActivities();

        // A failed check result must lead to the install-data action.
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void firstRunOnAXiaomiOpensItsAutostartScreen() {
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName autostart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registering the autostart activity lets the screen find it, which is needed for the
        // prompt to appear.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(autostart);
        MainActivityNew activity = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Autostart", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted, so the looper is drained before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(autostart, shadowOf(activity).getNextStartedActivity().getComponent());

        // The prompt is shown on the first run only, so a second launch must show no dialog.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void callCardKeepsItsSettings() {
        MainActivityNew activity = launch();
        activity.findViewById(R.id.callImgLyt).performClick();
        assertEquals("Call settings", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.callSettingLayout).getVisibility());

        // Clicking the row toggles its switch, turning announcing on silent or vibrate calls off.
        activity.findViewById(R.id.annifS_V_CallLayout).performClick();
        ((Spinner) activity.findViewById(R.id.repeatNo)).setSelection(9);
        // Spinner selection callbacks are posted, so the looper is drained before reading
        // Constant.repeat.
        shadowOf(Looper.getMainLooper()).idle();
        // Progress 75 divided by 50 gives a speech rate of 1.5, and releasing the bar speaks the
        // sample text at that rate.
        release(activity, R.id.callSpeechRateSeekbar, 75);
        assertEquals(activity.toSpeak, shadowOf(activity.tts).getLastSpokenText());
        assertFalse(Constant.announceifSilenceVibrateCall);
        assertEquals(9, Constant.repeat);
        assertEquals(1.5f, Constant.Call_speechRate, 0);

        MainActivityNew again = launch();
        assertFalse(checked(again, R.id.s_ann_onVibrateCall));
        // Position 9 holds the label "10", while Constant.repeat keeps the position itself.
        assertEquals("10", ((Spinner) again.findViewById(R.id.repeatNo)).getSelectedItem());
        assertEquals(75, progress(again, R.id.callSpeechRateSeekbar));
    }

    @Test
    public void smsCardKeepsItsSettings() {
        MainActivityNew activity = launch();
        activity.findViewById(R.id.smsImgLyt).performClick();
        assertEquals("SMS settings", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.smsSettingCard).getVisibility());

        activity.findViewById(R.id.s_speakSMSName).performClick();
        ((EditText) activity.findViewById(R.id.et_namePrefix)).setText("From");
        ((EditText) activity.findViewById(R.id.et_messagePrefix)).setText("wrote");
        // Progress 25 gives a pitch of 25 / 50 = 0.5.
        release(activity, R.id.smsPitchSeekbar, 25);
        // Leaving the card by back must keep the typed prefixes, which a fresh launch then shows.
        activity.onBackPressed();
        assertFalse(Constant.speakSMSName);
        assertEquals(0.5f, Constant.sms_pitch, 0);

        MainActivityNew again = launch();
        assertFalse(checked(again, R.id.s_speakSMSName));
        assertEquals("From", text(again, R.id.et_namePrefix));
        assertEquals("wrote", text(again, R.id.et_messagePrefix));
        assertEquals("From", Constant.sms_Prefix);
        assertEquals(25, progress(again, R.id.smsPitchSeekbar));
    }

    @Test
    public void eachHelpIconShowsItsOwnDialog() {
        MainActivityNew activity = launch();
        // The arrays are index-aligned: icon i must open a dialog titled titles[i].
        int[] icons = {R.id.speechRateHelp1, R.id.speechRateHelp2, R.id.PitchHelp1, R.id.PitchHelp2};
        String[] titles = {"Speech rate", "Speech rate", "Pitch", "Pitch"};
        for (int i = 0; i < icons.length; i++) {
            activity.findViewById(icons[i]).performClick();
            assertEquals(titles[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }
    }

    @Test
    public void backReturnsHomeThenFinishesAndEveryFourthExitAsksForARating() {
        MainActivityNew activity = launch();
        activity.findViewById(R.id.callImgLyt).performClick();
        // The first back from a settings card only returns to the home layout and does not finish.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.callSettingLayout).getVisibility());
        assertFalse(activity.isFinishing());

        // Back presses from home count exits; the first three finish with no dialog.
        for (int exit = 1; exit <= 3; exit++) activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        // The fourth exit shows the support-library rating dialog instead.
        activity.onBackPressed();
        android.support.v7.app.AlertDialog rating = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rating dialog's positive button opens the store page through a market URI.
        assertEquals("market://details?id=com.example.calverio", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuSharesTheStoreLinkAndOpensTheStorePage() {
        MainActivityNew activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Sharing goes through a chooser, so the actual share intent is read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.calverio", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("market://details?id=com.example.calverio", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
