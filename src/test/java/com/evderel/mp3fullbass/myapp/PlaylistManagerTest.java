/*
 * Drives the three playlist managers straight through onHandleIntent and judges each load, save
 * and expand by the broadcasts it sends. A receiver set up before each test records every
 * broadcast as its action's last segment plus any STATUS extra. send clears that record, handles
 * one intent, then idles the main looper so the local broadcasts arrive. The static playlists in
 * AudioService and the 0299 manager are reset first, because they outlive a test. Hooked
 * subclasses the 0299 manager to run code in the middle of a job, which lets tests send CANCEL and
 * read the isLoading, isSaving and isExpanding queries while the job is running.
 */
package com.evderel.mp3fullbass.myapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The playlist managers driven by the intents a screen sends them; broadcasts heard as "ACTION STATUS". */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String APP = "com.evderel.mp3fullbass.myapp.";
  /**
   * Prefix of every extra key, so the STATUS extra is read as APP plus
   * "PlaylistManager.extra.STATUS".
   */
  private static final String EXTRA = APP + "PlaylistManager.extra.";
  private static final String FILE = "playlist.json";
  private static final String S0214 = "Audioplayer_1597340214_b3a635655c";
  private static final String S0299 = "Audioplayer_1597340299_2da04aeb92";
  private static final String S0377 = "Audioplayer_1597340377_5ef3268b07";
  /**
   * Array name suffixes looked up for each screen. expand and roundTrip both walk them in this
   * order, which matches the order fields lists an AudioItem's title, url, description and type.
   */
  private static final String[] ARRAYS = {"TITLES", "FILES", "DESCRIPTIONS", "TRACK_TYPES"};

  /**
   * Used for resources and file paths, and as the key for LocalBroadcastManager when registering
   * the receiver.
   */
  private final ContextWrapper context = RuntimeEnvironment.getApplication();
  /**
   * Filled by the receiver on the main looper; send returns a copy, so the next send's clear
   * leaves earlier results intact.
   */
  private final List<String> heard = new ArrayList<>();

  /** The 0299 manager with a hook run once while it opens its file or reads a screen's array. */
  public static class Hooked extends Audioplayer_1597340299_2da04aeb92_PlaylistManager {
    /**
     * Hook for the next file open or array read; while it is null the manager behaves as its
     * parent does.
     */
    Runnable during;

    /**
     * Clears the field before running the hook, so each arming fires once. A hook that itself
     * reaches an open or array read, as a CANCEL through onStartCommand may, does not run again.
     */
    private void during() {
      final Runnable hook = during;
      during = null;
      if (hook != null) {
        hook.run();
      }
    }

    @Override
    public FileInputStream openFileInput(final String name) throws FileNotFoundException {
      during();
      return super.openFileInput(name);
    }

    @Override
    public FileOutputStream openFileOutput(final String name, final int mode) throws FileNotFoundException {
      during();
      return super.openFileOutput(name, mode);
    }

    @Override
    public Resources getResources() {
      final Resources resources = super.getResources();
      // Wraps the real Resources on every call so that each getStringArray the manager makes
      // passes through the hook before reading the real array. Other lookups use the wrapper's
      // inherited methods over the same assets and configuration.
      return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
        @Override
        public String[] getStringArray(final int id) {
          during();
          return resources.getStringArray(id);
        }
      };
    }
  }

  @Before
  public void listenAndForgetPlaylists() {
    // Both playlists are static, so a playlist left by an earlier test would otherwise break the
    // NOT_FOUND and no-playlist expectations.
    AudioService.playlist = null;
    Audioplayer_1597340299_2da04aeb92_PlaylistManager.setLoadedPlaylist(null);
    final IntentFilter filter = new IntentFilter();
    // Lets broadcasts that carry the default category still match; an intent with no categories
    // matches either way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Listens for all five broadcast kinds of all three managers, so a broadcast sent under any of
    // these prefixes shows up in the heard list.
    for (final String screen : asList(S0214, S0299, S0377)) {
      for (final String broadcast : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
        filter.addAction(APP + screen + ".PlaylistManager.broadcast." + broadcast);
      }
    }
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context c, final Intent intent) {
        final String status = intent.getStringExtra(EXTRA + "STATUS");
        // For example, an action ending in broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND is
        // recorded as "PLAYLIST_NOT_LOADED NOT_FOUND"; without STATUS only the last segment is
        // kept.
        heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
      }
    }, filter);
  }

  /** Handles the intent as the service's worker would, then delivers its broadcasts. */
  private List<String> send(final Consumer<Intent> manager, final Intent intent) {
    heard.clear();
    manager.accept(intent);
    // LocalBroadcastManager delivers through the main looper, so the receiver runs only once the
    // looper is idled; without this step the returned list would be empty.
    ShadowLooper.idleMainLooper();
    return new ArrayList<>(heard);
  }

  private static Intent intent(final String screen, final String action) {
    // For example, intent(S0299, "SAVE") has the action APP + S0299 +
    // ".PlaylistManager.action.SAVE" and names FILE as the playlist file.
    return new Intent(APP + screen + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", FILE);
  }

  private int array(final String screen, final String name) {
    // For S0299 and "TITLES" this looks up the array "audioplayer_1597340299_2da04aeb92_titles";
    // if no such array exists, getIdentifier gives 0.
    return context.getResources().getIdentifier(screen.toLowerCase(Locale.ROOT) + "_" + name.toLowerCase(Locale.ROOT), "array", context.getPackageName());
  }

  /** EXPAND of the current playlist from a screen's arrays, saved after expanding. */
  private Intent expand(final String manager, final String arrays) {
    final Intent intent = intent(manager, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    for (final String name : ARRAYS) {
      intent.putExtra(EXTRA + name + "_RES_ID", array(arrays, name));
    }
    return intent;
  }

  private static Playlist root() {
    final Playlist root = new Playlist("tones", "Tones");
    root.author = "Author";
    root.artwork = "artwork.png";
    root.description = "Placeholder tones";
    root.category = "Test";
    return root;
  }

  private static List<String> fields(final Playlist playlist) {
    final List<String> fields = new ArrayList<>(asList(playlist.id, playlist.name, playlist.author, playlist.artwork, playlist.description, playlist.category));
    for (final AudioItem track : playlist.tracks) {
      fields.addAll(asList(track.title, track.url, track.description, track.type));
    }
    return fields;
  }

  private void roundTrip(final String screen, final Consumer<Intent> manager, final Intent load, final Consumer<Playlist> setCurrent, final String arrays) {
    // No playlist file has been written yet in this test, so the first load fails with NOT_FOUND.
    assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(manager, load));
    // Expand adds tracks to the manager's current playlist, so one must be set first; root starts
    // with no tracks.
    setCurrent.accept(root());
    assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(manager, expand(screen, arrays)));
    // The expanded playlist also reaches AudioService, holding the three tracks read from the
    // arrays.
    assertEquals("AudioService plays from the expanded playlist", 3, AudioService.playlist.tracks.size());
    assertEquals(asList("PLAYLIST_LOADED"), send(manager, load));
    // Expected values are root's six fields followed, for each of the three rows, by the i-th
    // entry of every array in ARRAYS order, which is the layout fields builds. Because load reads
    // the saved file back, this checks that each field survived the write and the read.
    final List<String> expected = fields(root());
    for (int i = 0; i < 3; i++) {
      for (final String name : ARRAYS) {
        expected.add(context.getResources().getStringArray(array(arrays, name))[i]);
      }
    }
    assertEquals(expected, fields(AudioService.playlist));
  }

  @Test
  public void roundTrip0214() {
    // The 0214 manager is expanded from S0299's arrays, while the other two use their own screen's
    // arrays.
    roundTrip(S0214, Robolectric.setupService(Audioplayer_1597340214_b3a635655c_PlaylistManager.class)::onHandleIntent,
        Audioplayer_1597340214_b3a635655c_PlaylistManager.createLoadIntent(context, FILE),
        Audioplayer_1597340214_b3a635655c_PlaylistManager::setCurrentPlaylist, S0299);
  }

  @Test
  public void roundTrip0299() {
    roundTrip(S0299, Robolectric.setupService(Audioplayer_1597340299_2da04aeb92_PlaylistManager.class)::onHandleIntent,
        Audioplayer_1597340299_2da04aeb92_PlaylistManager.createLoadIntent(context, FILE),
        Audioplayer_1597340299_2da04aeb92_PlaylistManager::setLoadedPlaylist, S0299);
  }

  @Test
  public void roundTrip0377() {
    roundTrip(S0377, Robolectric.setupService(Audioplayer_1597340377_5ef3268b07_PlaylistManager.class)::onHandleIntent,
        Audioplayer_1597340377_5ef3268b07_PlaylistManager.newLoadIntent(context, FILE),
        Audioplayer_1597340377_5ef3268b07_PlaylistManager::setCurrentPlaylist, S0377);
  }

  private static Hooked manager() {
    return Robolectric.setupService(Hooked.class);
  }

  /** Saves a playlist of one track through SAVE. */
  private void save(final Hooked manager) {
    final Playlist playlist = root();
    playlist.tracks.add(new AudioItem("Tone", "http://localhost:8765/tone.wav", "A tone", "audio/wav"));
    Audioplayer_1597340299_2da04aeb92_PlaylistManager.setLoadedPlaylist(playlist);
    // Leaves FILE written with one track, ready for the load tests that follow.
    assertEquals(asList("PLAYLIST_SAVED"), send(manager::onHandleIntent, intent(S0299, "SAVE")));
  }

  @Test
  public void fileOlderThanMaxAgeIsStaleAndMaxAgeZeroTakesAnyAge() {
    final Hooked manager = manager();
    save(manager);
    // Backdates the saved file by two days; the assert makes sure the backdating actually took
    // effect before the age check is tested.
    assertTrue(context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - Duration.ofDays(2).toMillis()));
    final Intent oneDay = intent(S0299, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", Duration.ofDays(1).toMillis());
    // The file is two days old and the limit is one day, so the load ends as STALE without
    // loading.
    assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), send(manager::onHandleIntent, oneDay));
    // The intent from createLoadIntent sets no one-day limit and loads the same two-day-old file.
    assertEquals(asList("PLAYLIST_LOADED"), send(manager::onHandleIntent, Audioplayer_1597340299_2da04aeb92_PlaylistManager.createLoadIntent(context, FILE)));
  }

  /** isLoading, isSaving, isExpanding as a screen asks them. */
  private List<Boolean> queries() {
    return asList(Audioplayer_1597340299_2da04aeb92_PlaylistManager.isLoading(context),
        Audioplayer_1597340299_2da04aeb92_PlaylistManager.isSaving(context),
        Audioplayer_1597340299_2da04aeb92_PlaylistManager.isExpanding(context));
  }

  /** While the job runs: notes the status queries, then sends CANCEL as a screen's startService does. */
  private void cancelDuring(final Hooked manager, final List<List<Boolean>> seen) {
    manager.during = () -> {
      seen.add(queries());
      // Delivers CANCEL through onStartCommand as a second start while the job that fired the hook
      // is still inside onHandleIntent.
      manager.onStartCommand(intent(S0299, "CANCEL"), 0, 2);
    };
  }

  @Test
  public void cancelDuringLoadOrExpandWinsAndStatusQueriesFollowEachStep() {
    final List<List<Boolean>> seen = new ArrayList<>();
    final Hooked saver = manager();
    // This hook only records; it fires once, at the save's openFileOutput.
    saver.during = () -> seen.add(queries());
    save(saver);
    // During a plain save, only isSaving reports true.
    assertEquals(asList(asList(false, true, false)), seen);
    // Once the job returns, none of the three queries reports true.
    assertEquals(asList(false, false, false), queries());

    seen.clear();
    final Hooked loader = manager();
    cancelDuring(loader, seen);
    // CANCEL arrives while the file is being opened, so the load reports CANCELLED_LOADING instead
    // of PLAYLIST_LOADED.
    assertEquals(asList("ERROR CANCELLED_LOADING"), send(loader::onHandleIntent, Audioplayer_1597340299_2da04aeb92_PlaylistManager.createLoadIntent(context, FILE)));
    assertEquals(asList(asList(true, false, false)), seen);
    assertNull("the read stopped before handing over a playlist", AudioService.playlist);

    seen.clear();
    final Hooked expander = manager();
    // The playlist the earlier save set, held to check that a cancelled expand leaves it in place.
    final Playlist current = Audioplayer_1597340299_2da04aeb92_PlaylistManager.getLoadedPlaylist();
    cancelDuring(expander, seen);
    assertEquals(asList("ERROR CANCELLED_EXPANDING"), send(expander::onHandleIntent, expand(S0299, S0299)));
    // While an expand that also saves is running, all three queries report true.
    assertEquals(asList(asList(true, true, true)), seen);
    assertSame(current, Audioplayer_1597340299_2da04aeb92_PlaylistManager.getLoadedPlaylist());
  }

  @Test
  public void saveOrExpandWithNoPlaylistOrArraysNotLiningUpEndInTheirError() {
    final Hooked manager = manager();
    // Nothing has been set since the reset, so SAVE has no playlist and fails, and so does the
    // expand after it.
    assertEquals(asList("ERROR ERROR_SAVING"), send(manager::onHandleIntent, intent(S0299, "SAVE")));
    assertEquals(asList("ERROR ERROR_EXPANDING"), send(manager::onHandleIntent, expand(S0299, S0299)));
    Audioplayer_1597340299_2da04aeb92_PlaylistManager.setLoadedPlaylist(root());
    // Swaps in a framework array for the titles that does not line up with the screen's other
    // three arrays, so the expand fails even with a playlist set.
    final Intent fourTitles = expand(S0299, S0299).putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes);
    assertEquals(asList("ERROR ERROR_EXPANDING"), send(manager::onHandleIntent, fourTitles));
  }
}
