/*
 * Drives screen Audioplayer_1597340377_5ef3268b07 through the PlayerScreens rule, which serves the
 * tracks on port 8765 and runs every service the screen starts. Tests act on the first row by a
 * tap or a long-press menu choice. They then wait with runUntil for a row's state text, a saved
 * playlist status or an AudioService play intent. Checks cover the rows filled from string arrays,
 * the saved playlist, caching with autoplay, foreground playback, and cancel and delete.
 */
package com.evderel.mp3fullbass.myapp;

import static com.evderel.mp3fullbass.myapp.PlayerScreens.choose;
import static com.evderel.mp3fullbass.myapp.PlayerScreens.row;
import static com.evderel.mp3fullbass.myapp.PlayerScreens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Screen 0377 as a person uses it. Screen 0299 is the same code.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
  /**
   * The URL that the screen's first row is expected to use. Its file is compared with
   * PlayerScreens.TONE, which the rule's server returns for every path.
   */
  private static final String TRACK = "http://localhost:8765/tone_b1.wav";

  @Rule
  public final PlayerScreens screens = new PlayerScreens(true);

  private ActivityController<Audioplayer_1597340377_5ef3268b07> start() throws Exception {
    return screens.start(Audioplayer_1597340377_5ef3268b07.class);
  }

  @Test
  public void firstStartExpandsTheArraysAndASecondStartLoadsTheSavedPlaylist() throws Exception {
    final ActivityController<Audioplayer_1597340377_5ef3268b07> first = start();
    assertEquals("Bass Boost", first.get().getTitle().toString());
    // The first start is expected to ask for external storage write permission.
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(first.get()).getLastRequestedPermission().requestedPermissions[0]);
    final String[] titles = screens.app.getResources().getStringArray(R.array.audioplayer_1597340377_5ef3268b07_titles);
    final String[] descriptions = screens.app.getResources().getStringArray(R.array.audioplayer_1597340377_5ef3268b07_descriptions);
    for (int i = 0; i < 3; i++) {
      assertEquals(titles[i], text(first, i, R.id.track_title));
      assertEquals(descriptions[i], text(first, i, R.id.track_description));
    }
    // Waits until the playlist has been saved, so the second start finds it.
    screens.runUntil(() -> Audioplayer_1597340377_5ef3268b07_PlaylistManager.readStatus(screens.app) == LoadStatus.SAVED);
    first.pause().stop().destroy();

    // With the manager's current playlist set to null, the second start must report FRESH and
    // still show the first title.
    Audioplayer_1597340377_5ef3268b07_PlaylistManager.setCurrentPlaylist(null);
    final ActivityController<Audioplayer_1597340377_5ef3268b07> second = start();
    assertEquals(LoadStatus.FRESH, Audioplayer_1597340377_5ef3268b07_PlaylistManager.readStatus(screens.app));
    assertEquals(titles[0], text(second, 0, R.id.track_title));
  }

  @Test
  public void downloadCachesTheTrackAndAutoplayThenPlaysItsFile() throws Exception {
    // Autoplay is turned on before the screen starts.
    PreferenceManager.getDefaultSharedPreferences(screens.app).edit().putBoolean("autoplay", true).commit();
    final ActivityController<Audioplayer_1597340377_5ef3268b07> screen = start();
    choose(screen, R.id.download);
    screens.runUntilState(screen, "Cached");
    final File file = new File(screens.cache.getCachedPath(TRACK));
    assertArrayEquals(PlayerScreens.TONE, Files.readAllBytes(file.toPath()));

    // Caching alone starts no AudioService. The screen first starts an activity, and only once
    // that intent is delivered back through newIntent does it start a play intent. That intent
    // carries the cached file's URI.
    assertNull(screens.played());
    screen.newIntent(shadowOf(screens.app).getNextStartedActivity());
    screens.runUntil(() -> screens.played() != null);
    assertEquals(AudioService.ACTION_PLAY, screens.played().getAction());
    assertEquals(Uri.fromFile(file), screens.played().getData());
  }

  @Test
  public void tappingARowPlaysItsUrlInTheForegroundUntilTheTrackEnds() throws Exception {
    final ActivityController<Audioplayer_1597340377_5ef3268b07> screen = start();
    row(screen, 0).performClick();
    screens.runUntil(() -> screens.played() != null);
    final Intent play = screens.played();
    assertEquals(AudioService.ACTION_PLAY, play.getAction());
    // The track was not cached, so the play intent carries the remote URL itself.
    assertEquals(Uri.parse(TRACK), play.getData());
    final AudioService player = (AudioService) screens.service(AudioService.class);
    // The foreground notification's title must be the row's title, and its text the screen's
    // title.
    assertEquals(text(screen, 0, R.id.track_title), shadowOf(player).getLastForegroundNotification().extras.getString("android.title"));
    assertEquals("Bass Boost", shadowOf(player).getLastForegroundNotification().extras.getString("android.text"));
    assertFalse(shadowOf(player).isForegroundStopped());
    // The rule makes every track 1000 ms long, so 2 s of looper time lets the track end and the
    // foreground state stop.
    shadowOf(screens.app.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(shadowOf(player).isForegroundStopped());
  }

  @Test
  public void cancelAndDeleteChangeTheRow() throws Exception {
    final ActivityController<Audioplayer_1597340377_5ef3268b07> screen = start();
    // The server now blocks on the served latch, so the download stays at "Downloading" until it
    // is released.
    screens.holdResponses = true;
    choose(screen, R.id.download);
    screens.runUntilState(screen, "Downloading");
    choose(screen, R.id.cancel_download);
    // Waits until the cancel intent has been started for FileDownloader before the blocked
    // response is released.
    screens.runUntil(() -> screens.started.stream().anyMatch(i -> "com.evderel.mp3fullbass.myapp.FileDownloader.action.CANCEL".equals(i.getAction())));
    // The latch opens for good, so later requests are no longer held either.
    screens.served.countDown();
    screens.runUntilState(screen, "");
    assertFalse(screens.cache.isCached(TRACK));

    // The re-download must reach "Cached" so that delete has a file to remove and clear the state
    // text.
    screens.holdResponses = false;
    choose(screen, R.id.download);
    screens.runUntilState(screen, "Cached");
    final File file = new File(screens.cache.getCachedPath(TRACK));
    choose(screen, R.id.delete);
    screens.runUntilState(screen, "");
    assertFalse(file.exists());
  }
}
