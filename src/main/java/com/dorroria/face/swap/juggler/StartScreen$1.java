package com.dorroria.face.swap.juggler;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class StartScreen$1
    implements android.content.DialogInterface.OnClickListener
{

    /**
     * The "Rate 5 Star" button opens this package's market page, closes StartScreen and stores the
     * rated flag, so the dialog does not return.
     */
    public final void onClick(DialogInterface dialog, int id)
    {
        Uri uri = Uri.parse(String.format("market://details?id=%s", new Object[] {
            screen.getPackageName()
        }));
        Intent goMarket = (new Intent("android.intent.action.VIEW")).setData(uri);
        screen.startActivity(goMarket);
        dialog.cancel();
        screen.finish();
        screen.markAsRated();
    }

    final StartScreen screen;

    StartScreen$1(StartScreen startscreen)
    {
        screen = startscreen;
    }
}
