/*
 * On its first broadcast, registers one static PhoneStateListener with the TelephonyManager. Later
 * broadcasts only log, because the static field stays set for the life of the process. On ringing,
 * the listener sets isCalling, looks up the caller's contact name, puts the ringer into vibrate
 * mode when a wired headset is on, and starts CallService with the name and number as extras. On
 * answer or hang-up, it clears isCalling, stops the shared speech engine and restores normal
 * ringer mode if a headset is on. CallService reads isCalling to decide whether to treat its
 * extras as a call.
 */
package app.calverio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * Fields of the receiver instance that created the listener; the listener writes contactName
     * on each ring.
     */
    String contactName, incomingNumber;
    public static boolean isCalling = false;
    public static PhoneStateListener phoneStateListener = null;
    Intent speakService;
    AudioManager audioManager;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // The static check makes registration happen once per process, and the listener keeps
            // this broadcast's context and this receiver's fields.
            if (phoneStateListener == null) {
                // Stored only from the first broadcast; the listener uses its own incomingNumber
                // parameter, which shadows this field.
                incomingNumber = intent.getStringExtra("incoming_number");
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        // Separate ifs rather than else-ifs: IDLE and OFFHOOK each run their own
                        // block and then the shared block below.
                        if (state == TelephonyManager.CALL_STATE_RINGING) {
                            isCalling = true;
                            // Looked up for the number that each ringing reports.
                            contactName = getContactName(incomingNumber, context);
                            Log.d("PhoneStateReceiver", "ringing");
                            Log.d("PhoneStateReceiver", " Ringing State Number is - " + incomingNumber + " And Name is - " + contactName);
                            // This runs before startService, so CallService reads the ringer as
                            // vibrate and its silent/vibrate setting decides whether the call is
                            // spoken.
                            if (audioManager.isWiredHeadsetOn()) {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                                Log.d("PhoneStateReceiver", "headset connected.. vibrate mode");
                            }
                            speakService = new Intent(context, CallService.class);

                            speakService.putExtra("MESSAGE", contactName);
                            speakService.putExtra("NUMBER", incomingNumber);

                            context.startService(speakService);
                            Log.d("PhoneStateReceiver", "service started");
                        }
                        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            isCalling = false;
                            if (Constant.tts != null) Constant.tts.stop();
                            // Normal mode is restored only if the headset is still plugged in at
                            // this moment.
                            if (audioManager.isWiredHeadsetOn()) {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                Log.d("PhoneStateReceiver", "headset connected.. vibrate mode");
                            }
                            Log.d("PhoneStateReceiver", "offHook");
                        }

                        if (state == TelephonyManager.CALL_STATE_IDLE) {
                            isCalling = false;
                            if (Constant.tts != null) Constant.tts.stop();
                            if (audioManager.isWiredHeadsetOn()) {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                Log.d("PhoneStateReceiver", "headset connected.. vibrate mode");
                            }
                            Log.d("PhoneStateReceiver", "Idle");
                        }
                        // Answering or hanging up ends the call's announcement.
                        if (state == TelephonyManager.CALL_STATE_IDLE
                                || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            isCalling = false;
                            if (Constant.tts != null) Constant.tts.stop();
                            if (audioManager.isWiredHeadsetOn()) {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                Log.d("PhoneStateReceiver", "headset connected.. vibrate mode");
                            }
                            Log.d("PhoneStateReceiver", "DETECTED CALL HANG UP EVENT");
                        }


                    }

                };
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
            Log.d("PhoneStateReceiver", "Receiver Started");
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Queries the PhoneLookup filter URI for the encoded number and returns the display name of
     * the first matching row, or "" when there is no match or the cursor is null.
     */
    public static String getContactName(String phoneNumber, Context context) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        String contactName = "";
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            // The cursor is closed whether or not a row matched.
            cursor.close();
        }
        return contactName;
    }
}
