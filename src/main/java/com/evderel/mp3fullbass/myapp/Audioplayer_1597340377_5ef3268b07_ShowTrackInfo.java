/*
 * Callback that fills the owner's track info fields from a TrackInfo result and shows dialog 2,
 * taking artist, album and year from the result and title and url from the item.
 */
package com.evderel.mp3fullbass.myapp;

final class Audioplayer_1597340377_5ef3268b07_ShowTrackInfo
    implements TrackInfoListener
{

    final Audioplayer_1597340377_5ef3268b07 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        Audioplayer_1597340377_5ef3268b07.clearTrackInfo(owner);
        owner.infoTitle = item.title;
        // A null result leaves artist, album and year blank, as the title-only display does.
        if(info != null)
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Audioplayer_1597340377_5ef3268b07.updateTrackViews(owner);
        owner.showingTrackInfo = true;
        // Playback is reset after the views are updated here, whereas the title-only path resets
        // first.
        Audioplayer_1597340377_5ef3268b07.resetPlayback(owner);
        owner.showDialog(2);
    }

    Audioplayer_1597340377_5ef3268b07_ShowTrackInfo(Audioplayer_1597340377_5ef3268b07 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
