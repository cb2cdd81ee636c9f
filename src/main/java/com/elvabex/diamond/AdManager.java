package com.elvabex.diamond;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

// Stand-in for the ad network the screens front: it shows no ad, so the ad space stays hidden.
public class AdManager {

    public static void loadContentAd(Context context, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.setVisibility(View.GONE);
        }
    }

    public static void onRestart() {
    }
}
