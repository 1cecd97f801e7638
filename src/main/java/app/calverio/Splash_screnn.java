/*
 * Shows a full-screen splash, loads an interstitial ad, and after a delay moves on to
 * MainActivityNew. LoadThread waits 5 seconds when a network is connected and 1 second otherwise,
 * then runs SubThread on the UI thread. If the ad has loaded it is shown, and closing it opens the
 * main screen; otherwise the main screen opens at once.
 */
package app.calverio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class Splash_screnn extends Activity {
    private InterstitialAd iad;
    TextView mainTxt;
    AdRequest adRequest;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back finishes the splash and ends the whole process, so LoadThread never moves on to the
        // main screen.
        finish();
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_screnn);
        MobileAds.initialize(this, getString(R.string.app_id));
        mainTxt = findViewById(R.id.mainTxt);
        iad = new InterstitialAd(this);
        iad.setAdUnitId(getString(R.string.ad_full));
        adRequest = new AdRequest.Builder().build();
        iad.loadAd(adRequest);
        new LoadThread().start();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    class LoadThread extends Thread {
        @Override
        public void run() {
            try {
                // The longer wait when online leaves the ad time to finish loading.
                if (isNetworkAvailable()) sleep(5000);
                else sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // In finally, so the move on happens even if the sleep is interrupted; showing the
                // ad and starting an activity run on the UI thread.
                Splash_screnn.this.runOnUiThread(new SubThread());
            }
        }

        class SubThread implements Runnable {
            @Override
            public void run() {
                if (iad.isLoaded()) iad.show();
                else {
                    finish();
                    startActivity(new Intent(Splash_screnn.this, MainActivityNew.class));
                }
                // Closing the shown ad gives the same result as the not-loaded branch: the splash
                // finishes and the main screen opens.
                iad.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                        startActivity(new Intent(Splash_screnn.this, MainActivityNew.class));

                    }
                });
            }
        }
    }
}
