// Stand-in for the Google Mobile Ads SDK: a banner's size in dp, -1 for the full width.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Always 50 dp tall here; the SDK's smart banner height varies with the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
