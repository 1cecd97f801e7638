// Stand-in for the ads SDK's MobileAds (stubs/): there is no ad server here, so it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
