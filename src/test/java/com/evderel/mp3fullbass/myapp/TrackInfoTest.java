/*
 * Checks the Track info dialog that the 0299 and 0377 screens open from the first row's menu, with
 * Robolectric's metadata retriever shadow fed tags for that row's URL. Each run steps through
 * three states in order: tags present, tags cleared, and a lookup that throws and must end in a
 * toast instead of the info dialog. showTrackInfo waits out the progress dialog and reads the info
 * views in INFO_VIEWS order, which is the order of the expected lists.
 */
package com.evderel.mp3fullbass.myapp;

import static com.evderel.mp3fullbass.myapp.PlayerScreens.choose;
import static com.evderel.mp3fullbass.myapp.PlayerScreens.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from a row's menu, on each screen: the tags found, a track without tags, a failed
 * lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * Order of the texts showTrackInfo returns: title, artist, album, the screen's extra tag,
   * comment, then URL.
   */
  private static final int[] INFO_VIEWS = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_extra, R.id.info_comment, R.id.info_url};

  @Rule
  public final PlayerScreens screens = new PlayerScreens(true);

  @Test
  public void trackInfoOfScreen0299ShowsTheGenre() throws Exception {
    // Each screen shows a different extra tag, so each test registers its own key and value for
    // the extra row.
    trackInfo(Audioplayer_1597340299_2da04aeb92.class, "http://localhost:8765/tone_a1.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Dub");
  }

  @Test
  public void trackInfoOfScreen0377ShowsTheYear() throws Exception {
    trackInfo(Audioplayer_1597340377_5ef3268b07.class, "http://localhost:8765/tone_b1.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
  }

  private void trackInfo(final Class<? extends Activity> type, final String url, final int extraKey, final String extra) throws Exception {
    final ActivityController<? extends Activity> screen = screens.start(type);
    // No title tag is ever registered, so the dialog's title is expected to equal the row's own
    // title.
    final String title = text(screen, 0, R.id.track_title);
    // The shadow looks tags up by DataSource, so this URL with empty headers must match the source
    // the screen hands the retriever.
    final DataSource track = DataSource.toDataSource(url, new HashMap<String, String>());
    ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
    ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(track, extraKey, extra);
    // No comment tag is registered, so the comment view is expected to be empty.
    assertEquals(asList(title, "Artist", "Album", extra, "", url), showTrackInfo(screen));

    // Drops every registered tag, so the second lookup finds none; title and URL still come from
    // the row.
    ShadowMediaMetadataRetriever.reset();
    assertEquals(asList(title, "", "", "", "", url), showTrackInfo(screen));

    // The third lookup throws instead of returning tags.
    ShadowMediaMetadataRetriever.addException(track, new IllegalArgumentException("unreadable"));
    choose(screen, R.id.track_info);
    // The failed lookup shows no info dialog, so the wait is for the toast instead.
    screens.runUntil(() -> ShadowToast.getLatestToast() != null);
    assertEquals(screen.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    // Robolectric's removeDialog forgets the dialog without dismissing it.
    assertNull(shadowOf(screen.get()).getDialogById(3));
    // The last dialog shown is still the progress dialog; no info dialog replaced it.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
  }

  /** Picks Track info from the first row's menu and reads dialog 2 once it shows. */
  private List<String> showTrackInfo(final ActivityController<? extends Activity> screen) throws Exception {
    choose(screen, R.id.track_info);
    // The progress dialog is expected to be showing as soon as the menu item is chosen, before any
    // lookup result.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    // Waits until something other than the progress dialog is the latest dialog and is showing.
    screens.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
    final Dialog info = ShadowDialog.getLatestDialog();
    final List<String> texts = new ArrayList<>();
    for (final int id : INFO_VIEWS) {
      texts.add(((TextView) info.findViewById(id)).getText().toString());
    }
    // Dismissed so the info dialog does not stay showing into the next lookup.
    info.dismiss();
    return texts;
  }
}
