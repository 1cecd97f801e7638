/*
 * Turns one incoming-SMS broadcast into a single start of CallService. The sender's address is
 * replaced by a contact name when PhoneStateReceiver.getContactName finds one. All parts of the
 * message are joined into one text.
 */
package app.calverio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Hands an incoming SMS to CallService: SENDER (the contact's name, else the number) and TEXT.
 * Constant.isMessage tells the service to take its SMS branch.
 */
public class SmsReceiver extends BroadcastReceiver {
    Intent speakService;

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // The sender is read from the first part only, and every part is treated as coming from
        // it.
        String sender = messages[0].getOriginatingAddress();
        String contactName = PhoneStateReceiver.getContactName(sender, context);
        // An empty name means no contact matched, so the raw number is kept.
        if (!contactName.equals("")) sender = contactName;
        // A long message arrives in parts, one SmsMessage each, in order.
        StringBuilder text = new StringBuilder();
        for (SmsMessage message : messages) text.append(message.getMessageBody());

        // This is set before the service starts, so the service reads SMS mode from this static
        // when it runs.
        Constant.isMessage = true;
        speakService = new Intent(context, CallService.class);
        speakService.putExtra("SENDER", sender);
        speakService.putExtra("TEXT", text.toString());
        context.startService(speakService);
        Log.d("SmsReceiver", "service started");
    }
}
