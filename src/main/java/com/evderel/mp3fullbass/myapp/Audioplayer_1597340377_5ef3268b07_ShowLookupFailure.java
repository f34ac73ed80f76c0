/*
 * Runnable that, when run on the activity it was built with, removes that activity's dialog 3 and
 * then shows the unable_to_get_track_info toast; it keeps no other state.
 */
package com.evderel.mp3fullbass.myapp;

import android.widget.Toast;

final class Audioplayer_1597340377_5ef3268b07_ShowLookupFailure
    implements Runnable
{

    final Audioplayer_1597340377_5ef3268b07 owner;

    /**
     * Closes dialog 3 and shows a long toast.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1597340377_5ef3268b07_ShowLookupFailure(Audioplayer_1597340377_5ef3268b07 audioplayer)
    {
        owner = audioplayer;
    }
}
