// Stand-in for the Google Mobile Ads SDK: a banner view, a plain coloured strip once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

/**
 * Extends View here, while the SDK's AdView is a ViewGroup.
 */
public final class AdView extends View {
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        setMinimumHeight(Math.round(size.height * getResources().getDisplayMetrics().density));
    }

    // a banner measures to the full width and to its AdSize's height, not to all it is offered
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    // a destroyed banner answers no more loads
    public void destroy() {
        listener = null;
        Log.i(MobileAds.TAG, "banner " + adUnitId + " destroyed");
    }

    public void loadAd(AdRequest request) {
        // Fill depends only on the unit id's form, and a filled banner is only a coloured
        // background, not ad content.
        boolean fills = MobileAds.isWellFormedUnit(adUnitId);
        Log.i(MobileAds.TAG, "banner " + adUnitId + (fills ? " loaded" : " failed to load"));
        MobileAds.answer(() -> {
            if (fills) {
                setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
                if (listener != null) {
                    listener.onAdLoaded();
                }
            } else if (listener != null) {
                listener.onAdFailedToLoad(MobileAds.ERROR_CODE_NO_FILL);
            }
        });
    }
}
