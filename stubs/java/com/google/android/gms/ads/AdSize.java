package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's banner size (see MobileAds): width and height in dp;
 * FULL_WIDTH as the width means the width of the parent.
 */
public class AdSize {

    public static final int FULL_WIDTH = -1;

    final int widthDp;
    final int heightDp;

    public AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
