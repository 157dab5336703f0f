// Stand-in for the ad SDK's banner view (the ad SDK is not served): an empty grey strip, since no
// ad network is reachable.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void loadAd(AdRequest request) {
        // No ad network: the banner stays empty.
    }
}
