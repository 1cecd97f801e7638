/*
 * Process-wide mutable settings and the shared TextToSpeech engine, read and written as statics by
 * the receiver and the service; each process start resets them to these defaults.
 */
package app.calverio;

import android.speech.tts.TextToSpeech;

public class Constant {
    public static boolean speakName = true, announceUnknownNumber = true, announceifSilenceVibrateCall = true, announceifSilenceVibrateSMS = true;
    public static boolean speakMessage = true, speakSMSName = true, isMessage = false;
    public static int repeat = 1, AdClickCnt = 10;
    public static String sms_Prefix, message_Prefix;
    public static float Call_pitch = 1.0f, Call_speechRate = 1.0f, sms_pitch = 1.0f, SMS_speechRate = 1.0f;
    public static TextToSpeech tts;
}
