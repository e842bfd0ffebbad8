// Stand-in for the ad service (Google Mobile Ads), which is not to be had here: it lets the app's code run.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context, String applicationCode) {
	}
}
