package com.lorlavia.app.ui.dashboard;

import android.os.Bundle;

import java.util.Date;

/**
 * The share card as InfoActivity hosts it: ShareFragment3's card, map snapshot and image share,
 * opened without readings. The arguments carry the same defaults ShareActivity uses for missing
 * extras, so the position comes from a location fix.
 */
public class ShareFragment extends ShareFragment3 {

    public static ShareFragment newInstance() {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putInt("arg.aqs", -1);
        args.putDouble("arg.lat", -1000.0);
        args.putDouble("arg.lon", -1000.0);
        args.putInt("arg.zoom", 16);
        args.putLong("arg.ts", new Date().getTime());
        fragment.setArguments(args);
        return fragment;
    }

    public void share() {
        startShare();
    }
}
