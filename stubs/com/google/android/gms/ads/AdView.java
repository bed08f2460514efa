/*
 * Stand-in for the ad network's banner view, which is not available here: an empty view that
 * takes its place in the layout and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows nothing: there is no ad network to ask. */
    public void loadAd(AdRequest request) {
    }
}
