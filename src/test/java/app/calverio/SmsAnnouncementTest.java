/*
 * Sends hand-built SMS broadcasts through SmsReceiver to CallService and checks what the shadow
 * TextToSpeech speaks. Each PDU is encoded here so that the platform's parser yields a real sender
 * and text. The receiver resolves the name through CallAnnouncementTest's fake contacts provider.
 * Constant's SMS settings decide the wording, the voice, and whether anything is said.
 */
package app.calverio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

/** An incoming SMS, from the SMS_RECEIVED broadcast to the spoken announcement. */
@RunWith(RobolectricTestRunner.class)
public class SmsAnnouncementTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Reuses the call test's provider, so 5550001 resolves to Alice.
        Robolectric.setupContentProvider(CallAnnouncementTest.Contacts.class, ContactsContract.AUTHORITY);
        // Reset so that a value left by another test in the same process does not carry over.
        PhoneStateReceiver.isCalling = false;
        Constant.speakMessage = Constant.speakSMSName = Constant.announceifSilenceVibrateSMS = true;
        Constant.sms_Prefix = "Message from";
        Constant.message_Prefix = "says";
        // Stored times 100 by the engine, so these are checked as 50 and 150.
        Constant.sms_pitch = 0.5f;
        Constant.SMS_speechRate = 1.5f;
    }

    /** A GSM SMS-DELIVER PDU from a seven-digit number, with UCS-2 text. */
    private static byte[] pdu(String number, String text) {
        StringBuilder hex = new StringBuilder("000407" + "81");
        // The number must have seven digits to match the fixed length byte, since an even count
        // would make the swap loop read past the end. The F pads seven digits to eight, and each
        // pair is swapped, so 5550001F becomes 55 05 00 F1.
        String digits = number + "F";
        for (int i = 0; i < digits.length(); i += 2) hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
        // UTF-16BE gives two bytes per character, so "Hi" is 4 bytes and its length byte is 04.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // Protocol id, UCS-2, time stamp 2026-12-15 00:00:00, text length.
        hex.append("0008" + "62215100000000").append(String.format("%02X", body.length));
        // Each pair of hex characters is one header byte, followed by the raw text bytes.
        byte[] pdu = new byte[hex.length() / 2 + body.length];
        for (int i = 0; i < hex.length() / 2; i++) pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        System.arraycopy(body, 0, pdu, hex.length() / 2, body.length);
        return pdu;
    }

    /** The broadcast reaches the receiver; the service runs from the intent it started; the engine is ready. */
    private TextToSpeech receive(Object... pdus) {
        // getMessagesFromIntent reads the PDUs from "pdus" and decodes them by the "format" extra;
        // each argument becomes one message part.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver has already started the service, so its intent is taken and run here.
        Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TextToSpeech tts = Constant.tts;
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private String spoken() {
        return shadowOf(receive(pdu("5550001", "Hi"))).getLastSpokenText();
    }

    @Test
    public void smsFromAContactSpeaksPrefixesSenderAndTextAtTheSmsPitchAndRate() {
        TextToSpeech tts = receive(pdu("5550001", "Hi"), pdu("5550001", " there"));
        // The two parts are joined in order into "Hi there" before the prefixes and name are
        // added.
        assertEquals("Message from Alice says Hi there", shadowOf(tts).getLastSpokenText());
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(50, params.getInt("pitch"));
        assertEquals(150, params.getInt("rate"));
    }

    @Test
    public void announcementFollowsTheSmsSettings() {
        // An unknown sender is spoken as its number.
        assertEquals("Message from 5559999 says Hi", shadowOf(receive(pdu("5559999", "Hi"))).getLastSpokenText());
        Constant.speakSMSName = false;
        // Without the name, a fixed sentence replaces the prefix and name, but the message prefix
        // still leads the text.
        assertEquals("You have a new message. says Hi", spoken());
        Constant.speakMessage = false;
        assertEquals("There is a new text message.", spoken());
        Constant.speakSMSName = true;
        // With speakMessage off, only the prefix and name are spoken.
        assertEquals("Message from Alice", spoken());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // On vibrate, messages are still announced while the SMS flag is on.
        assertEquals("Message from Alice", spoken());
        Constant.announceifSilenceVibrateSMS = false;
        // With the flag off and the ringer on vibrate, nothing is spoken.
        assertEquals("", spoken());
    }
}
