/*
 * Settings screen that loads announcement settings from SharedPreferences into static fields of
 * Constant, shows them on switches, seekbars, a spinner and two text fields, and writes each
 * change back to both places. onCreate must run findViews and then getMyPreferences before any
 * control is set up, because findViews creates the preferences handle, the TextToSpeech engine and
 * the AudioManager that the rest depends on. Taps switch from a home layout to a call or SMS
 * settings card, and back returns to home, showing an interstitial ad if one is loaded. Back
 * pressed on home counts toward a rating prompt. The first resume on three listed device makers
 * offers to open an autostart screen.
 */
package app.calverio;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;
import java.util.Locale;

public class MainActivityNew extends AppCompatActivity implements View.OnClickListener, TextToSpeech.OnInitListener, AdapterView.OnItemSelectedListener {
    /**
     * Name of the SharedPreferences file that every setting in this activity is read from and
     * written to, opened in private mode in findViews.
     */
    public static final String MyPREFERENCES = "app.callring";
    Switch switch_speakCallerName,switch_speakSMSName,switch_announceUnknownNumbers,switch_ann_s_v_Call,switch_ann_s_v_sms,switch_speakMessage;
    CardView callCard,smsCard,smsSettingCard,callSettingCard;
    RelativeLayout callImgLyt,smsImgLyt,speechRateHelp1,speechRateHelp2,pitchHelp1,pitchHelp2;
    LinearLayout homeLayout,announceUnknownNoLayout,announceIfS_VLayout_Call,speakMessageLayout,SMSannounceifS_V;
    SeekBar callSpeechRateSeekbar,callPitchSeekbar,callVolumeSeekbar,smsSpeechRateSeekbar,smsPitchSeekbar,smsVolumeSeekbar;
    Spinner numberOfAnnouncement;
    EditText ETnamePrefix,ETmessagePrefix;
    AdView adView;
    /**
     * Last level chosen on either volume seekbar, saved under the single key "volume". Both the
     * call and SMS bars write this field and that key. getMyPreferences loads it, but the bars
     * start from the live stream volume instead.
     */
    int volume;
    /**
     * Created in findViews with this activity as its init listener, and released in onDestroy. The
     * seekbar listeners use it directly, so findViews must run before any of them can fire.
     */
    TextToSpeech tts = null;
    SharedPreferences sharedpreferences;
    private AudioManager audioManager = null;
    /**
     * The spinner stores the index into this array, not the shown text. Index 0 shows "1", the
     * default index 1 shows "2", and index 9 shows "10".
     */
    String[] numbers = {"1", "2","3","4","5","6","7","8","9","10"};
    /**
     * Sample phrase spoken each time the user releases a speech rate, pitch or volume seekbar, so
     * they hear the new setting.
     */
    String toSpeak = "Your Friend is Calling.";
    /**
     * Full-screen ad requested once in onCreate and again after each close, and shown from
     * onBackPressed when leaving a settings card.
     */
    InterstitialAd iad;
    /**
     * isLoaded turns true once the speech engine reports success in onInit. SRHelp and PHelp are
     * set as a pair in onClick to pick which help text speechRateHelp shows.
     */
    boolean isLoaded=false,SRHelp=false,PHelp=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main_new);
        // Runtime permissions exist only from API 23 on, which is the first level above
        // LOLLIPOP_MR1, so older devices skip the permission screen.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            RequestPermissionsActivity.startPermissionActivity(this);
        }

        // The interstitial is requested here so it has time to load before the user presses back
        // from a settings card.
        iad = new InterstitialAd(this);
        iad.setAdUnitId(getString(R.string.ad_full));
        AdRequest adRequest = new AdRequest.Builder().build();
        iad.loadAd(adRequest);

        adView = findViewById(R.id.adView);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        adView.loadAd(adRequest1);
        // The banner is hidden until an ad arrives and hidden again if loading fails, so an empty
        // ad slot never takes up layout space.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }
        });


        // Order matters: findViews binds the views and opens the preferences, checkTTS asks the
        // system to verify voice data (answered in onActivityResult with request code 1), and
        // getMyPreferences fills Constant and the prefix fields from storage.
        findViews();
        checkTTS();
        getMyPreferences();

        // Runs after getMyPreferences so that Constant receives the stored prefix text rather than
        // the layout's initial text.
        Constant.sms_Prefix = String.valueOf(ETnamePrefix.getText());
        Constant.message_Prefix = String.valueOf(ETmessagePrefix.getText());

        // Starts CallService each time this activity is created. Starting a service that is
        // already running does not create a second instance.
        Intent intent = new Intent(this, CallService.class);
        startService(intent);

        // A rate of 1.0 maps to progress 50, because the bar stores the value times 50. For
        // example a saved rate of 1.5 gives progress 75. The progress is set before the listener
        // is attached, so no speech call happens during setup.
        callSpeechRateSeekbar.setProgress((int) (Constant.Call_speechRate*50));
        callSpeechRateSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts back by dividing by 50. Progress 25 gives a rate of 0.5 and progress
                // 100 gives 2.0. Both pitch and rate are pushed to the engine so the next sample
                // uses the call voice as a whole.
                Constant.Call_speechRate = progress/50.0f;
                tts.setPitch(Constant.Call_pitch);
                tts.setSpeechRate(Constant.Call_speechRate);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Speaks only when the finger lifts, not on every progress step. QUEUE_FLUSH cuts
                // off any sample still playing, and the rate is saved at that point.
                tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putFloat("speechRate", Constant.Call_speechRate);
                editor.apply();
            }
        });

        // Same scale as the rate bar: the stored pitch times 50, so a pitch of 1.0 gives progress
        // 50.
        callPitchSeekbar.setProgress((int) (Constant.Call_pitch*50));
        callPitchSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Constant.Call_pitch = progress/50.0f;
                tts.setPitch(Constant.Call_pitch);
                tts.setSpeechRate(Constant.Call_speechRate);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putFloat("pitch", Constant.Call_pitch);
                editor.apply();
            }
        });


        // The bar's range matches the device's music stream, so each step is one system volume
        // step rather than a percentage.
        callVolumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        callVolumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        callVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Sets the system music stream volume directly while dragging. Flag 0 shows no
                // system volume panel. The bar for SMS below drives the same stream.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                volume = progress;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("volume", volume);
                editor.apply();

            }
        });

        // Same times-50 scale as the call rate bar, but it reads and writes the SMS rate and pitch
        // fields of Constant.
        smsSpeechRateSeekbar.setProgress((int) (Constant.SMS_speechRate*50));
        smsSpeechRateSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Constant.SMS_speechRate = progress/50.0f;
                tts.setPitch(Constant.sms_pitch);
                tts.setSpeechRate(Constant.SMS_speechRate);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putFloat("speechRateSMS", Constant.SMS_speechRate);
                editor.apply();
            }
        });

        // Both volume bars read the same stream at start, so they show the same level when the
        // screen opens.
        smsVolumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        smsVolumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        smsVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                volume = progress;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves under the same "volume" key as the call volume bar, so whichever bar was
                // released last wins.
                tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("volume", volume);
                editor.apply();

            }
        });

        // Same times-50 scale as the other pitch bar, stored under "pitchSMS".
        smsPitchSeekbar.setProgress((int) (Constant.sms_pitch*50));
        smsPitchSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Constant.sms_pitch = progress/50.0f;
                tts.setPitch(Constant.sms_pitch);
                tts.setSpeechRate(Constant.SMS_speechRate);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putFloat("pitchSMS", Constant.sms_pitch);
                editor.apply();
            }
        });

        // The switches show the loaded settings, set before their listeners are attached.
        switch_speakCallerName.setChecked(Constant.speakName);
        switch_speakSMSName.setChecked(Constant.speakSMSName);
        switch_announceUnknownNumbers.setChecked(Constant.announceUnknownNumber);
        switch_ann_s_v_Call.setChecked(Constant.announceifSilenceVibrateCall);
        switch_ann_s_v_sms.setChecked(Constant.announceifSilenceVibrateSMS);
        switch_speakMessage.setChecked(Constant.speakMessage);

        // Each switch listener mirrors its state into Constant and persists it at once with
        // apply(), which writes in the background without blocking the UI.
        switch_speakCallerName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Constant.speakName=isChecked;
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("speakName", Constant.speakName);
                editor.apply();

            }
        });
        switch_speakSMSName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Constant.speakSMSName=isChecked;
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("speakSMSName", Constant.speakSMSName);
                editor.apply();
            }
        });
        switch_announceUnknownNumbers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Constant.announceUnknownNumber=isChecked;
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("announceUnknownNumber", Constant.announceUnknownNumber);
                editor.apply();
            }
        });
        switch_ann_s_v_Call.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Constant.announceifSilenceVibrateCall=isChecked;
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("announceifSilenceVibrateCall", Constant.announceifSilenceVibrateCall);
                editor.apply();
            }
        });

        switch_ann_s_v_sms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Constant.announceifSilenceVibrateSMS=isChecked;
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("announceifSilenceVibrateSMS", Constant.announceifSilenceVibrateSMS);
                editor.apply();
            }
        });

        switch_speakMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Constant.speakMessage=isChecked;
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // The message switch is stored under "speakSMS", not under a key matching its
                // Constant field. getMyPreferences reads that same key.
                editor.putBoolean("speakSMS", Constant.speakMessage);
                editor.apply();
            }
        });

        // The adapter shows the strings of numbers, while selection and storage use positions 0 to
        // 9.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, numbers);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        numberOfAnnouncement.setAdapter(adapter);

        // Constant.repeat is an index into numbers. A stored index outside 0–9 would not match any
        // item.
        numberOfAnnouncement.setSelection(Constant.repeat);
        // Attached after setSelection. Android may still deliver the initial selection to
        // onItemSelected once, which only writes back the index already loaded.
        numberOfAnnouncement.setOnItemSelectedListener(this);
    }

    @Override
    public void onClick(View view) {
        // Settings rows act as larger tap targets for their switches, and the two image layouts
        // open the call or SMS settings card by hiding home.
        switch (view.getId())
        {
            case R.id.callImgLyt:

                getSupportActionBar().setTitle(R.string.call_settings_t);
                homeLayout.setVisibility(View.INVISIBLE);
                callSettingCard.setVisibility(View.VISIBLE);
                break;
            case R.id.smsImgLyt:

                // Copies the current prefix text into Constant before the SMS card opens. The copy
                // is persisted only in onBackPressed.
                Constant.sms_Prefix = String.valueOf(ETnamePrefix.getText());
                Constant.message_Prefix = String.valueOf(ETmessagePrefix.getText());
                getSupportActionBar().setTitle(R.string.sms_settings_t);
                homeLayout.setVisibility(View.INVISIBLE);
                smsSettingCard.setVisibility(View.VISIBLE);
                break;
            case R.id.speakMessageLayout:

                // Flips the switch from its current state. setChecked also fires the switch's
                // listener set in onCreate, which writes the same Constant field and preference
                // key again with the same value.
                if(switch_speakMessage.isChecked())
                {
                    Constant.speakMessage=false;
                    switch_speakMessage.setChecked(false);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("speakSMS", Constant.speakMessage);
                    editor.apply();
                }
                else
                {
                    Constant.speakMessage=true;
                    switch_speakMessage.setChecked(true);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("speakSMS", Constant.speakMessage);
                    editor.apply();
                }
                break;
            case R.id.annifS_V_CallLayout:

                if(switch_ann_s_v_Call.isChecked())
                {
                    Constant.announceifSilenceVibrateCall=false;
                    switch_ann_s_v_Call.setChecked(false);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("announceifSilenceVibrateCall", Constant.announceifSilenceVibrateCall);
                    editor.apply();
                }else
                {
                    Constant.announceifSilenceVibrateCall=true;
                    switch_ann_s_v_Call.setChecked(true);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("announceifSilenceVibrateCall", Constant.announceifSilenceVibrateCall);
                    editor.apply();
                }
                break;
            case R.id.announceifS_V:

                if(switch_ann_s_v_sms.isChecked())
                {
                    Constant.announceifSilenceVibrateSMS=false;
                    switch_ann_s_v_sms.setChecked(false);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("announceifSilenceVibrateSMS", Constant.announceifSilenceVibrateSMS);
                    editor.apply();
                }else
                {
                    Constant.announceifSilenceVibrateSMS=true;
                    switch_ann_s_v_sms.setChecked(true);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("announceifSilenceVibrateSMS", Constant.announceifSilenceVibrateSMS);
                    editor.apply();
                }
                break;
            case R.id.announceUkNoLayout:
                if(switch_announceUnknownNumbers.isChecked())
                {
                    Constant.announceUnknownNumber=false;
                    switch_announceUnknownNumbers.setChecked(false);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("announceUnknownNumber", Constant.announceUnknownNumber);
                    editor.apply();
                }else
                {
                    Constant.announceUnknownNumber=true;
                    switch_announceUnknownNumbers.setChecked(true);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("announceUnknownNumber", Constant.announceUnknownNumber);
                    editor.apply();
                }
                break;
            // Both rate help icons and both pitch help icons share one dialog method. Exactly one
            // flag is true after each branch, which picks the title and text.
            case R.id.speechRateHelp1:
                PHelp = false;SRHelp = true;
                speechRateHelp();
                break;
            case R.id.speechRateHelp2:
                PHelp = false;SRHelp = true;
                speechRateHelp();
                break;
            case R.id.PitchHelp1:
                PHelp = true;SRHelp = false;
                speechRateHelp();
                break;
            case R.id.PitchHelp2:
                PHelp = true;SRHelp = false;
                speechRateHelp();
                break;

            default:
                break;

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mymenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share and rate both build a store link from the share string plus the fixed package id.
        // Both cases then fall through to the super call.
        switch(item.getItemId()) {

            case R.id.action_share:
            {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.menu_share_link)+"com.example.calverio" );
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share link using"));
                break;
            }
            case R.id.action_rate:
            {
                try {
                    // The market scheme opens the store app if one is installed. Without one,
                    // startActivity throws ActivityNotFoundException and the web link is used
                    // instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.calverio"));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.menu_share_link)+"com.example.calverio")));

                }
            }
            break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        // Refreshes Constant from the prefix fields on every resume, including the first, which
        // comes right after onCreate.
        Constant.sms_Prefix = String.valueOf(ETnamePrefix.getText());
        Constant.message_Prefix = String.valueOf(ETmessagePrefix.getText());
        // isFirstTime returns true only on the first call ever, because it persists "RanBefore" at
        // once. The autostart dialog therefore appears at most once per install, and only for the
        // three manufacturer names checked.
        if(isFirstTime()) {
            String manufacturer = Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                open();
            }
            else if ("oppo".equalsIgnoreCase(manufacturer)) {
                open();
            }
            else if ("vivo".equalsIgnoreCase(manufacturer)) {
                open();
            }

        }
        // super.onResume runs last, after the dialog has been built and shown.
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        // The prefixes are saved to storage only here. Text edited and then left by other means
        // reaches Constant through onResume or the SMS card, but is not written to preferences.
        Constant.sms_Prefix = String.valueOf(ETnamePrefix.getText());
        Constant.message_Prefix = String.valueOf(ETmessagePrefix.getText());
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("smsPrefix", Constant.sms_Prefix);
        editor.putString("messagePrefix", Constant.message_Prefix);
        editor.apply();

        // INVISIBLE home means a settings card is showing. Back then returns to home instead of
        // leaving, with an ad in between when one is ready.
        if(homeLayout.getVisibility() == View.INVISIBLE)
        {
            if (iad.isLoaded())
                iad.show();
            else
            {   getSupportActionBar().setTitle(R.string.app_name);

                callSettingCard.setVisibility(View.INVISIBLE);
                smsSettingCard.setVisibility(View.INVISIBLE);

                homeLayout.setVisibility(View.VISIBLE);}

            // The listener is set on every such back press. Its onAdClosed does the same return to
            // home that the no-ad branch does, then asks for a fresh ad for the next time.
            iad.setAdListener(new AdListener(){


                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }



                @Override
                public void onAdClosed() {

                    getSupportActionBar().setTitle(R.string.app_name);

                    callSettingCard.setVisibility(View.INVISIBLE);
                    smsSettingCard.setVisibility(View.INVISIBLE);

                    homeLayout.setVisibility(View.VISIBLE);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    iad.loadAd(adRequest);
                }

            });
        }else {

            // Back on the home screen goes through the rating counter, which either finishes the
            // activity or shows the rating dialog.
            ratingDialog();
        }


    }

    @Override
    public void onInit(int status) {
        // isLoaded turns true on any successful init, even when US English has no data or is not
        // supported. That case is only logged.
        if (status == TextToSpeech.SUCCESS) {
            // set US English as language for tts
            int result = tts.setLanguage(Locale.US);
            isLoaded=true;

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("error", "This Language is not supported");
            }
        } else {
            Log.e("error", "Initialization Failed!");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the check started in checkTTS. Any result other than pass leads
        // to the install screen for voice data, and if no activity can handle that, a short toast
        // is shown.
        if (requestCode == 1) {
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                try {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                } catch (Exception ex) {
                    Toast.makeText(this,"Text To Speech needs to be installed from Google Play to use this app.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the position, not the shown number. Picking "3" stores 2.
        Constant.repeat = position;

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("repeat", Constant.repeat);
        editor.apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Stops any speech in progress and releases the engine before the activity goes away. The null
     * check covers destruction before findViews has run.
     */
    @Override
    protected void onDestroy() {
        if (tts != null) {

            tts.stop();
            tts.shutdown();}

        super.onDestroy();
    }

    /**
     * Besides binding views, this also opens the preferences, creates the speech engine and the
     * AudioManager, and registers this activity as click handler for the tap rows and help icons.
     * Every later step in onCreate relies on these.
     */
    private void findViews() {
        homeLayout = findViewById(R.id.homeLayout);

        callCard = findViewById(R.id.callCard);
        smsCard = findViewById(R.id.smsCard);

        callImgLyt = findViewById(R.id.callImgLyt);
        smsImgLyt = findViewById(R.id.smsImgLyt);


        switch_speakCallerName = findViewById(R.id.s_speakName);
        switch_speakSMSName = findViewById(R.id.s_speakSMSName);

        callSettingCard = findViewById(R.id.callSettingLayout);
        switch_announceUnknownNumbers = findViewById(R.id.s_annUnknownNo);
        numberOfAnnouncement = findViewById(R.id.repeatNo);
        callSpeechRateSeekbar = findViewById(R.id.callSpeechRateSeekbar);
        callPitchSeekbar = findViewById(R.id.callPitchSeekbar);
        callVolumeSeekbar = findViewById(R.id.callVolumeSeekbar);
        switch_ann_s_v_Call = findViewById(R.id.s_ann_onVibrateCall);
        announceUnknownNoLayout = findViewById(R.id.announceUkNoLayout);
        announceIfS_VLayout_Call = findViewById(R.id.annifS_V_CallLayout);

        smsSettingCard = findViewById(R.id.smsSettingCard);
        switch_speakMessage = findViewById(R.id.s_Message);
        ETnamePrefix = findViewById(R.id.et_namePrefix);
        ETmessagePrefix = findViewById(R.id.et_messagePrefix);
        smsSpeechRateSeekbar = findViewById(R.id.smsSpeechRateSeekbar);
        smsPitchSeekbar = findViewById(R.id.smsPitchSeekbar);
        smsVolumeSeekbar = findViewById(R.id.smsVolumeSeekbar);
        switch_ann_s_v_sms = findViewById(R.id.s_ann_onVibrateSMS);
        speakMessageLayout = findViewById(R.id.speakMessageLayout);

        SMSannounceifS_V = findViewById(R.id.announceifS_V);

        speechRateHelp1 = findViewById(R.id.speechRateHelp1);
        speechRateHelp2 = findViewById(R.id.speechRateHelp2);
        pitchHelp1 =  findViewById(R.id.PitchHelp1);
        pitchHelp2 =  findViewById(R.id.PitchHelp2);



        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // Engine setup is asynchronous. onInit is called later with the status, so speech calls
        // made before then may not be spoken.
        tts = new TextToSpeech(this, this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        callImgLyt.setOnClickListener(this);
        smsImgLyt.setOnClickListener(this);
        speakMessageLayout.setOnClickListener(this);
        SMSannounceifS_V.setOnClickListener(this);
        announceUnknownNoLayout.setOnClickListener(this);
        announceIfS_VLayout_Call.setOnClickListener(this);
        speechRateHelp1.setOnClickListener(this);
        speechRateHelp2.setOnClickListener(this);
        pitchHelp1.setOnClickListener(this);
        pitchHelp2.setOnClickListener(this);


        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        float density = getResources().getDisplayMetrics().density;
        width = (int) ((width-(30*density))/2);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);

    }

    /**
     * Shows a one-button dialog. OK builds an intent aimed at the maker's autostart settings
     * activity, chosen again from Build.MANUFACTURER. For any other maker the intent stays empty.
     */
    public void open(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.alert_title));
        builder.setMessage(getResources().getString(R.string.alert_message));
        builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent();
                    Log.d("autostartServiceIntent", "starting");
                    String manufacturer = Build.MANUFACTURER;
                    if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                        Log.d("autostartServiceIntent", "in Xiomi");
                    }
                    else if ("oppo".equalsIgnoreCase(manufacturer)) {
                        intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                        Log.d("autostartServiceIntent", "Oppo");
                    }
                    else if ("vivo".equalsIgnoreCase(manufacturer)) {
                        intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                        Log.d("autostartServiceIntent", "in Vivo");
                    }


                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from this activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Starts the activity only if the package manager resolves it, so a missing
                    // screen on this device does nothing instead of throwing. Any other exception
                    // is caught and logged.
                    List<ResolveInfo> list = getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if(list.size() > 0){
                        getApplicationContext().startActivity(intent);
                        Log.d("autostartServiceIntent", "in Vivo"+list);
                    }
                } catch (Exception e) {
                    Log.d("autostartServiceIntent", "in Vivo catch block"+e);
                }
            }
        });
        builder.create().show();

    }

    /**
     * Defaults when a key has never been written: all six switches on, volume 0, repeat index 1,
     * and rates and pitches 1.0, which put their bars at progress 50.
     */
    private void getMyPreferences(){
        Constant.speakName = sharedpreferences.getBoolean("speakName",true);
        Constant.announceUnknownNumber = sharedpreferences.getBoolean("announceUnknownNumber",true);
        Constant.speakSMSName = sharedpreferences.getBoolean("speakSMSName",true);
        Constant.speakMessage = sharedpreferences.getBoolean("speakSMS",true);
        Constant.announceifSilenceVibrateCall = sharedpreferences.getBoolean("announceifSilenceVibrateCall",true);
        Constant.announceifSilenceVibrateSMS = sharedpreferences.getBoolean("announceifSilenceVibrateSMS",true);
        volume = sharedpreferences.getInt("volume",0);
        Constant.repeat = sharedpreferences.getInt("repeat",1);

        // The default for each prefix is the field's current text, so on first run the text from
        // the layout stays and is not cleared.
        ETnamePrefix.setText(sharedpreferences.getString("smsPrefix",ETnamePrefix.getText().toString()));
        ETmessagePrefix.setText(sharedpreferences.getString("messagePrefix",ETmessagePrefix.getText().toString()));

        Constant.Call_speechRate = sharedpreferences.getFloat("speechRate",1.0f);
        Constant.Call_pitch = sharedpreferences.getFloat("pitch",1.0f);
        Constant.SMS_speechRate = sharedpreferences.getFloat("speechRateSMS",1.0f);
        Constant.sms_pitch = sharedpreferences.getFloat("pitchSMS",1.0f);

        Log.d("PreferenceValues", " "+Constant.speakName);
        Log.d("PreferenceValues", " "+Constant.announceUnknownNumber);
        Log.d("PreferenceValues", " "+Constant.speakSMSName);
        Log.d("PreferenceValues", " "+Constant.speakSMSName);
        Log.d("PreferenceValues", " "+Constant.speakMessage);
        Log.d("PreferenceValues", " "+Constant.announceifSilenceVibrateCall);
        Log.d("PreferenceValues", " "+Constant.announceifSilenceVibrateSMS);
        Log.d("PreferenceValues", " "+volume);
        Log.d("PreferenceValues", " "+Constant.repeat);
        Log.d("PreferenceValues", " "+Constant.Call_speechRate);
        Log.d("PreferenceValues", " "+Constant.Call_pitch);
        Log.d("PreferenceValues", " "+Constant.SMS_speechRate);
        Log.d("PreferenceValues", " "+Constant.sms_pitch);

    }

    /**
     * Reads and sets the flag in one call. It returns true once and false on every later call,
     * across restarts, because the flag is persisted.
     */
    private boolean isFirstTime()
    {
        boolean ranBefore = sharedpreferences.getBoolean("RanBefore", false);
        Log.d("PreferenceValues", "dialogOpened > "+sharedpreferences.getBoolean("RanBefore", false));
        if (!ranBefore) {

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean("RanBefore", true);
            editor.apply();
        }
        Log.d("PreferenceValues", "ranBefore > "+!ranBefore);
        return !ranBefore;
    }

    /**
     * Sends the result to onActivityResult with request code 1. If no engine handles the check
     * action, the exception is ignored and no check takes place.
     */
    private void checkTTS() {
        try {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(checkIntent, 1);
        }catch (Exception e){}
    }

    /**
     * PHelp is tested first and SRHelp second, so if both were true the speech rate text would
     * overwrite the pitch text. The OK button's handler is empty because an AlertDialog button
     * closes the dialog by itself.
     */
    public void speechRateHelp() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityNew.this);
        if (PHelp)
        {
            builder.setTitle(getResources().getString(R.string.p_title));
            builder.setMessage(getResources().getString(R.string.pitch_help));
        }
        if (SRHelp) {
            builder.setTitle(getResources().getString(R.string.s_r_title));
            builder.setMessage(getResources().getString(R.string.s_r_help));
        }

        builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Until the user has rated, every back press from home either counts up or shows the dialog.
     * For example, counts 0, 1 and 2 each rise by one and finish. With a count of 3, the count
     * resets to 0 and the dialog opens instead, so every fourth such press asks for a rating.
     */
    public void ratingDialog() {

        if (!(sharedpreferences.getBoolean("ratingGiven", false))) {
            if (sharedpreferences.getInt("ratingCnt", 0) == 3) {

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("ratingCnt", 0);
                editor.apply();

                dialogBox();

            } else {

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("ratingCnt", sharedpreferences.getInt("ratingCnt", 0) + 1);
                editor.apply();

                finish();
            }

        } else {

            finish();
        }

    }

    /**
     * Either button ends the activity. OK also opens the store page, with the web link as fallback
     * when no store app handles the market scheme.
     */
    public void dialogBox() {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.rate) + " " + getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.rate_msg));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The rating is marked as given only when a network is connected, so pressing OK
                // while offline keeps the counter cycle running and the prompt returns later.
                if (isNetworkAvailable()) {

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("ratingGiven", true);
                    editor.apply();
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.calverio"));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.menu_share_link)+"com.example.calverio")));

                }


                finish();

            }
        });


        builder.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                finish();
            }
        });

        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * getActiveNetworkInfo returns null when no network is active. That case, and a network that
     * exists but is not connected, both count as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
