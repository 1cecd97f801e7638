/*
 * Speaks an announcement for an incoming call or an SMS through the shared text-to-speech engine
 * held in Constant.tts. onStartCommand keeps the intent extras and builds a fresh engine. It
 * applies the call or SMS pitch and rate, depending on PhoneStateReceiver.isCalling and
 * Constant.isMessage, and records whether the ringer is silent or vibrate. The text itself is
 * built and queued in onInit, once the engine reports it is ready, so onInit relies on the fields
 * that onStartCommand filled in first. onDestroy stops and shuts down whatever engine Constant.tts
 * holds at that moment.
 */
package app.calverio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Objects;

public class CallService extends Service implements TextToSpeech.OnInitListener {
    /**
     * Call fields filled from the "MESSAGE" and "NUMBER" extras; an empty or single-space
     * contactName makes onInit fall back to the number or a generic phrase.
     */
    private String contactName = "", number = "";
    String toSpeak = "", toSpeakSMS;
    private String text="",sender="";
    boolean silentorVibrate = false;
    /**
     * A start with a null intent, which a sticky restart can deliver, leaves the extras of the
     * previous start in place.
     */
    Bundle extras=null;
    MainActivityNew mAn;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("CallService", "service created");
        try {
            if (intent!=null)
            {
                extras = intent.getExtras();

                Log.d("CallService", "..try " +extras);
            }

        } catch (Exception e) {
            Log.d("CallService", "intent null");

        }

        // A new engine is built on every start, before the settings below are applied to it, and
        // the shared reference is replaced. onInit runs when it has finished initialising.
        Constant.tts = new TextToSpeech(this, this);
        Log.d("CallService", "service created tts executed");

        if (extras == null) {
            Log.d("CallService", "Extras null");
        } else {
            Log.d("CallService", "not null");
            // The two flags are checked independently; when both are true, the SMS pitch and rate
            // are set second and are the ones in force when onInit queues the call text.
            if (PhoneStateReceiver.isCalling) {
                contactName = (String) extras.get("MESSAGE");
                number = (String) extras.get("NUMBER");
                Constant.tts.setPitch(Constant.Call_pitch);
                Constant.tts.setSpeechRate(Constant.Call_speechRate);

            }
            if (Constant.isMessage) {
                text=(String) extras.get("TEXT");
                sender=(String)extras.get("SENDER") ;
                Constant.tts.setSpeechRate(Constant.SMS_speechRate);
                Constant.tts.setPitch(Constant.sms_pitch);
            }

        }
        // The ringer mode is sampled here, at start time, and not again when the speech is played.
        silentorVibrate = statusSilentVibrate();
        Log.d("CallService", "start command");
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the null check above allows for.
        return START_STICKY;


    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (Constant.tts != null) {
            Constant.tts.stop();
            Constant.tts.shutdown();
        }
        Log.d("CallService", "destroy");
        super.onDestroy();

    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d("CallService", "service started");
        super.onStart(intent, startId);

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onInit(int status) {
        // Without extras nothing is queued, although the engine is still initialised.
        if (extras != null) {

            Log.d("CallService", " " + PhoneStateReceiver.isCalling);
            if (PhoneStateReceiver.isCalling) {


                if (!(Objects.equals(contactName, "")) && !(Objects.equals(contactName, " "))) {
                    if (Constant.speakName)
                        toSpeak = contactName + getResources().getString(R.string.is_calling);
                    else
                        toSpeak = getResources().getString(R.string.someone_calling);
                } else {
                    if (Constant.announceUnknownNumber) {
                        toSpeak = number + getResources().getString(R.string.is_calling);
                    } else
                        toSpeak = getResources().getString(R.string.unknown_no_calling);
                }
                // If the ringer is silent or vibrate, clearing the call's announce flag empties the
                // call announcement.
                if (silentorVibrate && !Constant.announceifSilenceVibrateCall)
                    toSpeak = "";

                // The loop runs repeat + 1 times, so with the default repeat of 1 the text is
                // queued twice, each copy followed by one second of silence, and QUEUE_ADD plays
                // them in turn.
                for (int i = 0; i <= Constant.repeat; i++) {
                    // The speak overload taking an utterance id and playSilentUtterance exist from
                    // API 21; older versions use the HashMap parameters and playSilence.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ttsGreater21(toSpeak);
                    } else {
                        ttsUnder20(toSpeak);
                    }
                }
            }

            if(Constant.isMessage ) {
                Log.d("CallService", "in SMS ");
                Constant.tts.setSpeechRate(Constant.SMS_speechRate);
                Constant.tts.setPitch(Constant.sms_pitch);
                // These four assignments cover every combination of the two flags, and later lines
                // overwrite earlier ones. Both flags on gives sms prefix, sender, message prefix
                // and text; only the message gives the start string, message prefix and text; only
                // the name gives sms prefix and sender; both off gives the generic text-message
                // string.
                if (!Constant.speakSMSName) toSpeakSMS =getResources().getString(R.string.msg_start_text)+" " +Constant.message_Prefix+" "+text;
                if (!Constant.speakMessage) toSpeakSMS =Constant.sms_Prefix+" "+sender;
                if (!Constant.speakMessage && !Constant.speakSMSName) toSpeakSMS =getResources().getString(R.string.there_is_text_msg);
                if (Constant.speakMessage&&Constant.speakSMSName) toSpeakSMS =Constant.sms_Prefix+" "+sender+" "+Constant.message_Prefix+" "+text;
                // The SMS's own announce flag empties it the same way.
                if (silentorVibrate && !Constant.announceifSilenceVibrateSMS)
                    toSpeakSMS = "";
                Log.d("CallService", " "+toSpeak);
                // QUEUE_FLUSH discards anything still queued, including call announcements added
                // earlier in this method.
                Constant.tts.speak(toSpeakSMS, TextToSpeech.QUEUE_FLUSH, null);
                Log.d("CallService", "SPEECH.. "+toSpeakSMS);
                // Clearing the flag stops a later start of the service from announcing this SMS
                // again.
                Constant.isMessage = false;


            }
        }

    }

    private void ttsUnder20(String text) {
        HashMap<String, String> map = new HashMap<>();
        // The stream parameter routes the speech to the notification stream on these older
        // versions.
        map.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
        Constant.tts.speak(text, TextToSpeech.QUEUE_ADD, map);
        Constant.tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
    }

    private void ttsGreater21(String text) {
        // Speech and silence share one id derived from this service instance, so every utterance
        // it queues carries the same id.
        String utteranceId = this.hashCode() + "";
        Constant.tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
        Constant.tts.playSilentUtterance(1000, TextToSpeech.QUEUE_ADD, utteranceId);
        Log.d("CallService", "Speaking");
    }

    public boolean statusSilentVibrate() {
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // True for silent or vibrate, false for normal ringing.
        return am.getRingerMode() == AudioManager.RINGER_MODE_SILENT || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }


}
