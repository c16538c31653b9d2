package com.mivorio.dev452380.app471218;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is called, and the ad slot is left empty.
 */
public final class AdController {

    private AdController() {
    }

    /** Would fill the slot with an ad; leaves it empty. */
    public static void loadAd(Context context, LinearLayout slot) {
    }

    /** Would fetch a new ad when a screen returns; does nothing. */
    public static void refresh() {
    }
}
