/*
 * A JUnit rule that runs the player screens under Robolectric. Before each test it resets the
 * static cache-map and playlist state of both screens, creates and binds a single
 * AudioCacheService, and can start the track server. start() builds a screen and pumps runUntil
 * until the third row shows. runUntil is the only place started services run: each pass hands
 * queued service intents to one instance per class, idles the main looper and sleeps 10 ms, for at
 * most 2000 passes. after() destroys live screens, then services, then releases any held response
 * and stops the server.
 */
package com.evderel.mp3fullbass.myapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Runs the player screens under Robolectric as Android would: the services they start run (one
 * instance per class), AudioCacheService is bound, and, unless the stubs/ server is used, the
 * tracks are served on the port that the playlist arrays name.
 */
public class PlayerScreens extends ExternalResource {
  /**
   * The body returned for every track: "RIFF" followed by 8 bytes. Tests compare cached files with
   * it.
   */
  static final byte[] TONE = {'R', 'I', 'F', 'F', 1, 2, 3, 4, 5, 6, 7, 8};

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every service intent dispatched by runUntil, in order. played() and the tests search it.
   */
  final List<Intent> started = new ArrayList<>();
  /**
   * Count of 1, so a single countDown, by a test or by after(), releases held responses for good.
   */
  final CountDownLatch served = new CountDownLatch(1);
  /**
   * Volatile because the server thread reads it while the test thread sets it.
   */
  volatile boolean holdResponses;
  /**
   * The one AudioCacheService that every screen binds to. Tests read its cache state directly.
   */
  AudioCacheService cache;
  /**
   * One controller per service class, created on that class's first started intent and reused
   * afterwards.
   */
  private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
  private final List<ActivityController<?>> screens = new ArrayList<>();
  private final boolean serveTracks;
  private HttpServer server;

  PlayerScreens(final boolean serveTracks) {
    this.serveTracks = serveTracks;
  }

  @Override
  protected void before() throws Exception {
    if (serveTracks) {
      // A fixed port, because the tracks the playlist arrays name use 8765. Startup fails if the
      // port is taken.
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
      server.createContext("/", exchange -> {
        try {
          // While holding, each request waits on served before answering, so a download stays in
          // progress.
          if (holdResponses) {
            served.await();
          }
        } catch (final InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, TONE.length);
        exchange.getResponseBody().write(TONE);
        exchange.close();
      });
      server.start();
    }
    // Every media source reports a 1000 ms duration with no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(track -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    for (final String screen : new String[] {"Audioplayer_1597340299_2da04aeb92", "Audioplayer_1597340377_5ef3268b07"}) {
      AudioCacheService.registerCacheMap(screen + ".cache", null);
    }
    Audioplayer_1597340299_2da04aeb92_PlaylistManager.setLoadedPlaylist(null);
    Audioplayer_1597340377_5ef3268b07_PlaylistManager.setCurrentPlaylist(null);
    final ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
    services.put(AudioCacheService.class, cacheController);
    cache = cacheController.get();
    // Binding to AudioCacheService hands back this instance's binder, so the screens share the
    // cache that the tests inspect.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
  }

  /** Ends what the test started, so that no receiver stays registered with LocalBroadcastManager. */
  @Override
  protected void after() {
    for (final ActivityController<?> screen : screens) {
      // Screens a test already destroyed are skipped.
      if (!screen.get().isDestroyed()) {
        screen.pause().stop().destroy();
      }
    }
    for (final ServiceController<? extends Service> service : services.values()) {
      service.destroy();
    }
    // Releases a handler still held on the latch, so stop does not leave it waiting.
    served.countDown();
    if (server != null) {
      server.stop(0);
    }
  }

  /** Runs every service the app starts and delivers its broadcasts, until done. */
  void runUntil(final BooleanSupplier done) throws Exception {
    // The limit is 2000 passes of at least 10 ms each, roughly 20 s, before the test fails with
    // "timed out".
    for (int i = 0; !done.getAsBoolean(); i++) {
      assertTrue("timed out", i < 2000);
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        // filterEquals compares action, data, type, component and categories, so only an intent
        // that matches a plain AudioCacheService intent is skipped.
        if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
          continue; // the screen's bindService, which Robolectric lists with the started services
        }
        started.add(intent);
        final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // The pass index is used as the start id, so all intents dispatched in one pass share it.
        services.computeIfAbsent(type, t -> Robolectric.buildService(t).create()).get().onStartCommand(intent, 0, i);
      }
      ShadowLooper.idleMainLooper();
      // Gives the server and other background threads time to make progress between passes.
      Thread.sleep(10);
    }
  }

  Service service(final Class<? extends Service> type) {
    // Only works for a class that has been started, or for AudioCacheService; any other class has
    // no controller here.
    return services.get(type).get();
  }

  /** The last intent started for AudioService, or null. */
  Intent played() {
    Intent play = null;
    for (final Intent intent : started) {
      if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
        play = intent;
      }
    }
    return play;
  }

  /** Starts a screen and waits for its three rows. */
  <T extends Activity> ActivityController<T> start(final Class<T> screen) throws Exception {
    // setup() runs the screen through create, start, resume and visible.
    final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
    screens.add(controller);
    // A non-null title in the third row shows that all three rows are laid out.
    runUntil(() -> text(controller, 2, R.id.track_title) != null);
    return controller;
  }

  static View row(final ActivityController<?> screen, final int position) {
    final RecyclerView list = screen.get().findViewById(R.id.track_list);
    // Null when that position is not laid out; text() then returns null.
    return list.getLayoutManager().findViewByPosition(position);
  }

  static String text(final ActivityController<?> screen, final int position, final int id) {
    final View row = row(screen, position);
    return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
  }

  /** Long-presses the first row and picks an item of its menu. */
  static void choose(final ActivityController<?> screen, final int menuItemId) {
    // The long-press opens the row's popup menu. Its click listener is then called directly with
    // the chosen item.
    row(screen, 0).performLongClick();
    final PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(menuItemId));
  }

  void runUntilState(final ActivityController<?> screen, final String state) throws Exception {
    // Compares the first row's state text, so "" waits for that text to become empty.
    runUntil(() -> state.equals(text(screen, 0, R.id.track_state)));
  }
}
