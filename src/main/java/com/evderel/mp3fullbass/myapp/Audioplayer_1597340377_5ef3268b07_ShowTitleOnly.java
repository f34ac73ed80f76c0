/*
 * Runnable that shows the track dialog for an item with only its title and url: it removes dialog
 * 3, clears and resets the owner's track state, fills title and url from the item, blanks the
 * other fields, refreshes the views and shows dialog 2.
 */
package com.evderel.mp3fullbass.myapp;

final class Audioplayer_1597340377_5ef3268b07_ShowTitleOnly
    implements Runnable
{

    final Audioplayer_1597340377_5ef3268b07 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1597340377_5ef3268b07.clearTrackInfo(owner);
        Audioplayer_1597340377_5ef3268b07.resetPlayback(owner);
        // Assigned after clearTrackInfo so the clear cannot wipe them.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Audioplayer_1597340377_5ef3268b07.updateTrackViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audioplayer_1597340377_5ef3268b07_ShowTitleOnly(Audioplayer_1597340377_5ef3268b07 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
