package com.dorroria.face.swap.juggler;

import android.content.DialogInterface;

final class StartScreen$3
    implements android.content.DialogInterface.OnClickListener
{

    /**
     * The "Cancel" button finishes without marking the app as rated, so the next back press shows
     * the dialog again.
     */
    public final void onClick(DialogInterface dialog, int id)
    {
        dialog.cancel();
        screen.loadInterstitialAd();
        screen.finish();
    }

    final StartScreen screen;

    StartScreen$3(StartScreen startscreen)
    {
        screen = startscreen;
    }
}
