/*
 * Lookup listener bound to one owner and item: results go to the owner's static handleTrackResult
 * with that item, and messages only update the owner's lookupText.
 */
package com.evderel.mp3fullbass.myapp;

final class Audioplayer_1597340377_5ef3268b07_TrackLookupListener
    implements TrackLookup.Listener
{

    Audioplayer_1597340377_5ef3268b07_TrackLookupListener(Audioplayer_1597340377_5ef3268b07 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(LookupResult result)
    {
        Audioplayer_1597340377_5ef3268b07.handleTrackResult(owner, item, result);
    }

    @Override
    public final void onMessage(String text, int code)
    {
        // Only codes -3 and -1 store the text; every other code is ignored.
        switch(code)
        {
        default:
            return;

        case -3: 
        case -1: 
            owner.lookupText = text;
            return;
        }
    }

    private final Audioplayer_1597340377_5ef3268b07 owner;
    private final AudioItem item;
}
