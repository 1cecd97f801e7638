/*
 * Drives the call path end to end under Robolectric. A phone-state broadcast makes
 * PhoneStateReceiver listen, and a shadow call-state change then starts CallService. The test
 * builds that service from the started intent and fires the engine's init callback so that it
 * speaks. Constant's statics carry the settings into the service and are reset before each test. A
 * fake contacts provider supplies names. The assertions read the shadow TextToSpeech's spoken text
 * and the pitch and rate it stored.
 */
package app.calverio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** A ringing call, from the PHONE_STATE broadcast to the spoken announcement. */
@RunWith(RobolectricTestRunner.class)
public class CallAnnouncementTest {
    /** Stands in for the phone's contacts app: Alice is 5550001 and Bob is 5550002. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The number is the last path segment of the lookup URI. A known number gets one row in
         * the single projected column. Any other number gets an empty cursor, which the app treats
         * as "no contact".
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String number = uri.getLastPathSegment();
            if (number.equals("5550001")) cursor.addRow(new Object[]{"Alice"});
            if (number.equals("5550002")) cursor.addRow(new Object[]{"Bob"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /** The settings as the settings screen leaves them in Constant; the process keeps statics between tests. */
    @Before
    public void setUp() {
        // Grants exactly the list that RequestPermissionsActivity asks for, so nothing redirects
        // to the permission screen.
        shadowOf(app).grantPermissions(PermissionsTest.permissions());
        // Registers the fake provider under the real contacts authority, so the app's contact
        // lookups reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Cleared so that a listener left by an earlier test in the same process does not carry
        // over.
        PhoneStateReceiver.phoneStateListener = null;
        Constant.speakName = Constant.announceUnknownNumber = true;
        Constant.announceifSilenceVibrateCall = Constant.announceifSilenceVibrateSMS = true;
        // With repeat at 1, the first test expects the announcement to be spoken twice.
        Constant.repeat = 1;
        // TextToSpeech stores pitch and rate times 100 in mParams, so 1.5 is checked as 150 and
        // 0.5 as 50.
        Constant.Call_pitch = 1.5f;
        Constant.Call_speechRate = 0.5f;
        Constant.isMessage = false;
    }

    private void phoneStateBroadcast(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550001"));
        // Runs the queued broadcast, so the receiver has handled it before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service that the ringing started, and the engine reports that it is ready. */
    private TextToSpeech ring(String number) {
        // The shadow passes this state to the registered listener, which is what starts the
        // service.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        // Takes the intent the listener started and runs the service with flags 0 and start id 1.
        Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TextToSpeech tts = Constant.tts;
        // Nothing is spoken until the engine reports SUCCESS; the shadow lets the test fire that
        // callback itself.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private String spoken(String number) {
        return shadowOf(ring(number)).getLastSpokenText();
    }

    @Test
    public void ringingFromAContactSpeaksTheirNameTwiceAtTheCallPitchAndRate() {
        phoneStateBroadcast(TelephonyManager.EXTRA_STATE_RINGING);
        TextToSpeech tts = ring("5550001");
        assertEquals(Arrays.asList("Alice is calling", "Alice is calling"), shadowOf(tts).getSpokenTextList());
        // mParams is read by reflection, because the engine offers no getter for pitch or rate.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt("pitch"));
        assertEquals(50, params.getInt("rate"));
    }

    @Test
    public void announcementFollowsTheSettingsAndTheCallState() {
        // The listener starts from an outgoing call's broadcast; later ringings are still announced.
        phoneStateBroadcast(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // With announceUnknownNumber on, a number with no contact is read out as digits.
        assertEquals("5559999 is calling", spoken("5559999"));
        Constant.announceUnknownNumber = false;
        assertEquals("An unknown number is calling", spoken("5559999"));
        Constant.speakName = false;
        assertEquals("Someone is calling", spoken("5550001"));
        Constant.speakName = true;
        assertEquals("Alice is calling", spoken("5550001"));
        assertEquals("Bob is calling", spoken("5550002"));

        // Under a silent ringer only the call flag matters, so turning off the SMS flag still
        // leaves calls announced.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Constant.announceifSilenceVibrateSMS = false;
        assertEquals("Alice is calling", spoken("5550001"));
        Constant.announceifSilenceVibrateCall = false;
        // Silent ringer plus the call flag off gives no announcement at all.
        assertEquals("", spoken("5550001"));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        TextToSpeech tts = ring("5550001");
        // Answering while the announcement plays must stop the engine and clear isCalling.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550001");
        assertTrue(shadowOf(tts).isStopped());
        assertFalse(PhoneStateReceiver.isCalling);

        // With a wired headset, ringing switches the ringer to vibrate, and going idle restores
        // normal.
        audio.setWiredHeadsetOn(true);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550001");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
