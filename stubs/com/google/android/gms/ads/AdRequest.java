// Stand-in for the ad service (Google Mobile Ads), which is not to be had here: it lets the app's code run.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
