/*
 * Tests AudioCacheService end to end under Robolectric. A loopback HttpServer serves the tracks,
 * and bind() creates a service the way a screen would and sets its cache file. runServices()
 * stands in for Android: it runs each started service's job on the test thread and idles the main
 * looper, so LocalBroadcastManager broadcasts land in the broadcasts list. Assertions check the
 * last broadcast of a kind, the service API, files on disk and the download notification. Each
 * test uses its own cache file name and URL path. setUp and tearDown own the server, the receiver
 * and every service controller.
 */
package com.evderel.mp3fullbass.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Prefix of the extra keys on broadcast intents, as in EXTRA + "TO_PATH".
   */
  private static final String EXTRA = "com.evderel.mp3fullbass.myapp.extra.";
  /**
   * 20000 zero bytes. Only their length and a byte-for-byte comparison with the saved file matter.
   * The cancel test sends the first 100 bytes and holds the rest.
   */
  private static final byte[] TONE = new byte[20000];

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every received broadcast in arrival order; last() scans this list.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      broadcasts.add(intent);
    }
  };
  /**
   * Every AudioCacheService built by a test, so tearDown can destroy each one.
   */
  private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
  /**
   * Counts the requests answered by the fixed-response handlers. The cache test expects exactly 1
   * after two download calls.
   */
  private final AtomicInteger requests = new AtomicInteger();
  private HttpServer server;
  /**
   * Built lazily and then reused, so a cancel intent reaches the same instance that is running the
   * download.
   */
  private FileDownloader downloader;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port; serve() reads the real port back into each URL.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.start();
    final IntentFilter filter = new IntentFilter();
    // The five broadcast kinds that last() can look up by suffix.
    for (final String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
      filter.addAction("com.evderel.mp3fullbass.myapp.AudioCache.broadcast." + name);
    }
    // An IntentFilter rejects an intent carrying any category the filter lacks, so intents tagged
    // CATEGORY_DEFAULT still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // FileDeleteTask runs at once; its result still comes through the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  @After
  public void tearDown() {
    for (final ServiceController<AudioCacheService> controller : services) {
      // Destroying each service lets it release what it registered before the next test.
      controller.destroy();
    }
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    server.stop(0);
  }

  /**
   * Answers every request on the path with one fixed status, Content-Type and body, counting each
   * request.
   */
  private String serve(final String path, final int status, final String type, final byte[] body) {
    return serve(path, exchange -> {
      requests.incrementAndGet();
      exchange.getResponseHeaders().set("Content-Type", type);
      // The body length is sent as the Content-Length, so the one-byte 404 body is read in full.
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
  }

  private String serve(final String path, final HttpHandler handler) {
    // Each test registers a distinct path, because createContext on an existing path fails.
    server.createContext(path, handler);
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Binds a new AudioCacheService as a screen does and makes the file current. */
  @SuppressWarnings("unchecked")
  private AudioCacheApi bind(final String filename) {
    // Only create() is run. onBind is then called directly instead of through bindService.
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    services.add(controller);
    final AudioCacheApi api = ((LocalBinder<AudioCacheApi>) controller.get().onBind(new Intent())).getService();
    // runServices runs whatever setCurrentFile started, such as loading the file, before the API
    // is handed back.
    api.setCurrentFile(filename);
    runServices();
    return api;
  }

  private AudioCacheService service() {
    // The service created by the most recent bind.
    return services.get(services.size() - 1).get();
  }

  private FileDownloader downloader() {
    if (downloader == null) {
      downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }
    return downloader;
  }

  /** Runs each started service's job here, delivering the broadcasts in between, until none is left. */
  private void runServices() {
    // Idling first delivers any broadcasts already posted before the queue is drained.
    shadowOf(Looper.getMainLooper()).idle();
    // After each intent the main looper is idled, so broadcasts go out and services started in
    // response join the queue. The loop stops only when no started service is left.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
      final String name = intent.getComponent().getClassName();
      // Intents with an action go through onStartCommand, as a running downloader would receive
      // them. Plain download intents run the job directly on this thread.
      if (name.equals(FileDownloader.class.getName()) && intent.getAction() != null) {
        downloader().onStartCommand(intent, 0, 1);
      } else if (name.equals(FileDownloader.class.getName())) {
        downloader().onHandleIntent(intent);
      } else if (name.equals(AudioCacheSaver.class.getName())) {
        // Saver, loader and updater get a fresh instance per intent. Intents for any other
        // component are dropped.
        Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
      } else if (name.equals(AudioCacheLoader.class.getName())) {
        Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
      } else if (name.equals(AudioCacheUpdater.class.getName())) {
        Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
      }
    }
  }

  /**
   * Returns the newest broadcast whose action ends in ".broadcast." + name, and fails the test if
   * there is none.
   */
  private Intent last(final String name) {
    Intent found = null;
    for (final Intent intent : broadcasts) {
      if (intent.getAction().endsWith(".broadcast." + name)) {
        found = intent;
      }
    }
    assertNotNull(name, found);
    return found;
  }

  private boolean downloadNotificationShown() {
    final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The download notification is checked by its id. Null means it is not shown or was cancelled.
    return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
  }

  @Test
  public void downloadsATrackAndANewServiceLoadsTheSavedCacheFile() throws Exception {
    final String url = serve("/tone_a1.wav", 200, "audio/x-wav", TONE);
    AudioCacheApi api = bind("job.cache");
    // The notification must already show after startDownload returns, before any service job has
    // run.
    assertTrue(api.startDownload(url, false, false, null));
    assertTrue(downloadNotificationShown());
    runServices();

    final String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
    assertTrue(api.isCached(url));
    assertEquals(path, api.getCachedPath(url));
    assertFalse(downloadNotificationShown());
    assertTrue(app.getFileStreamPath("job.cache").exists());

    // Cleared before the second bind; that bind must then report LOADED for job.cache.
    AudioCacheService.registerCacheMap("job.cache", null);
    api = bind("job.cache");
    assertEquals("job.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(api.isCached(url));
    assertEquals(path, api.getCachedPath(url));
  }

  @Test
  public void cachedTrackIsNotFetchedAgainAndDeleteRemovesItsFile() {
    final String url = serve("/tone_a2.wav", 200, "audio/x-wav", TONE);
    final AudioCacheApi api = bind("rules.cache");
    api.download(url);
    runServices();
    final String path = api.getCachedPath(url);

    // A second download of a cached URL still returns true but starts no service. Only running the
    // looper delivers ALREADY_IN_CACHE with the same path.
    assertTrue(api.download(url));
    assertNull(shadowOf(app).getNextStartedService());
    assertFalse("nothing to download: no foreground notification", downloadNotificationShown());
    runServices();
    assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    // One request in total shows that the second download did not fetch again.
    assertEquals(1, requests.get());

    assertTrue(api.deleteCache(url));
    runServices();
    assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(api.isCached(url));
  }

  @Test
  public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
    // The handler sends 100 bytes, flushes, signals started, then blocks for up to 10 s on
    // cancelled before sending the rest. This keeps the download in flight while the cancel is
    // delivered.
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch cancelled = new CountDownLatch(1);
    final String url = serve("/tone_a3.wav", exchange -> {
      exchange.sendResponseHeaders(200, TONE.length);
      exchange.getResponseBody().write(TONE, 0, 100);
      exchange.getResponseBody().flush();
      started.countDown();
      try {
        cancelled.await(10, TimeUnit.SECONDS);
      } catch (final InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      exchange.getResponseBody().write(TONE, 100, TONE.length - 100);
      exchange.close();
    });
    final AudioCacheApi api = bind("cancel.cache");
    api.download(url);
    // Taken off the queue so runServices cannot run the download on the test thread. It runs on
    // its own thread instead, on the shared downloader.
    final Intent download = shadowOf(app).getNextStartedService();
    final FileDownloader running = downloader();
    final Thread thread = new Thread(() -> running.onHandleIntent(download));
    thread.start();
    assertTrue(started.await(10, TimeUnit.SECONDS));

    // runServices hands the cancel intent to the downloader through onStartCommand while its other
    // thread is blocked mid-body.
    api.cancelDownload(url);
    runServices();
    // The handler is released only after the cancel was delivered. The download thread then
    // finishes, and the second runServices delivers its final broadcasts.
    cancelled.countDown();
    thread.join(10000);
    runServices();
    assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(url).status);
    assertFalse(new File(api.getCachedPath(url)).exists());
    assertFalse(downloadNotificationShown());
  }

  @Test
  public void httpErrorAndHtmlPageEndInErrorWithNoFile() {
    final String missing = serve("/tone_b1.wav", 404, "text/plain", new byte[]{1});
    final String page = serve("/tone_b2.wav", 200, "text/html; charset=utf-8", new byte[]{'<'});
    final AudioCacheApi api = bind("errors.cache");
    for (final String[] urlAndReason : new String[][]{{missing, "404"}, {page, "text/html"}}) {
      api.download(urlAndReason[0]);
      runServices();
      final Intent error = last("ERROR");
      assertEquals(urlAndReason[0], error.getStringExtra(EXTRA + "FILE"));
      assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(urlAndReason[1]));
      assertEquals(CacheItem.Status.ERROR, api.getCacheItem(urlAndReason[0]).status);
      assertFalse(new File(api.getCachedPath(urlAndReason[0])).exists());
    }
  }

  @Test
  public void boundDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
    final List<String> reported = new ArrayList<>();
    final AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> reported.add(uri + " " + deleted));
    final File first = File.createTempFile("first", ".wav", app.getCacheDir());
    final File second = File.createTempFile("second", ".wav", app.getCacheDir());
    map.setPath("first", first.getPath());
    map.setPath("second", second.getPath());
    map.getItem("first");
    // setStatus on an unknown URI adds an entry, which is what triggers the eviction.
    map.setStatus("third", CacheItem.Status.QUEUED);
    assertEquals(Arrays.asList("second true"), reported);
    assertFalse(second.exists());
    assertTrue(first.exists());
    assertTrue(map.contains("first") && map.contains("third") && !map.contains("second"));
  }

  @Test
  public void preloadMergesAnotherFilesMapAndDeletesThatFile() throws Exception {
    final AudioCacheMap old = new AudioCacheMap(8, null);
    old.setCached("http://127.0.0.1/old.wav", true);
    AudioCacheMap.write(app, "old.cache", old);
    final AudioCacheApi api = bind("new.cache");
    service().markItemFlag("http://127.0.0.1/new.wav", true);

    service().preload("old.cache");
    runServices();
    assertEquals("old.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(api.isCached("http://127.0.0.1/old.wav"));
    assertTrue(api.isCached("http://127.0.0.1/new.wav"));
    assertFalse(app.getFileStreamPath("old.cache").exists());
  }

  @Test
  public void entriesTrackedBeforeTheFirstCacheFileAreMergedIntoItsMap() throws Exception {
    final AudioCacheMap saved = new AudioCacheMap(8, null);
    saved.setCached("http://127.0.0.1/saved.wav", true);
    AudioCacheMap.write(app, "early.cache", saved);
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    services.add(controller);
    controller.get().markItemFlag("http://127.0.0.1/early.wav", true);

    controller.get().setCurrentFile("early.cache");
    runServices();
    assertTrue(controller.get().isCached("http://127.0.0.1/saved.wav"));
    assertTrue(controller.get().isCached("http://127.0.0.1/early.wav"));
  }

  @Test
  public void downloadEndingForAnotherCacheFileIsRecordedInThatFile() throws Exception {
    final String url = serve("/tone_b3.wav", 200, "audio/x-wav", TONE);
    final AudioCacheApi api = bind("first.cache");
    // Handed to startDownload so the test can see it fired when the download ends.
    final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    api.startDownload(url, false, true, play);
    // Taken off the queue so the download runs only after the current file has moved to
    // second.cache.
    final Intent download = shadowOf(app).getNextStartedService();
    api.setCurrentFile("second.cache");
    runServices();

    downloader().onHandleIntent(download);
    runServices();
    // The finished download is read back from first.cache on disk. It must show as cached and
    // DOWNLOADED there and stay unknown in the service's current map.
    final CacheItem item = AudioCacheMap.read(app, "first.cache").getItem(url);
    assertTrue(item.cached);
    assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    assertArrayEquals(TONE, Files.readAllBytes(new File(item.path).toPath()));
    assertFalse(api.isCached(url));
    assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    assertFalse(downloadNotificationShown());
  }
}
