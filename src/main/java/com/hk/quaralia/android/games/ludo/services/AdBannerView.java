/*
 * Subclass of the imported a_2 type whose constructor only stores the given Context in mContext.
 */
package com.hk.quaralia.android.games.ludo.services;

import android.content.Context;

import com.google.android.gms.ads.a_2;

public final class AdBannerView extends a_2 {
    private Context mContext;

    public AdBannerView(Context context) {
        this.mContext = context;
    }
}
