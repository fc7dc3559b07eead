package com.dorroria.face.swap.juggler;

import android.content.DialogInterface;

final class StartScreen$2
    implements android.content.DialogInterface.OnClickListener
{

    /**
     * The "Need Work" button loads a new interstitial and finishes. It also marks the app as
     * rated, so the dialog is not shown again.
     */
    public final void onClick(DialogInterface dialog, int id)
    {
        dialog.cancel();
        screen.loadInterstitialAd();
        screen.finish();
        screen.markAsRated();
    }

    final StartScreen screen;

    StartScreen$2(StartScreen startscreen)
    {
        screen = startscreen;
    }
}
