/*
 * An IntentService that takes each request intent from a queue and handles it on one worker
 * thread, in the order they arrive. onStartCommand runs on the main thread before queuing, so a
 * CANCEL is written into cancelTimes right away, even while an earlier download is still running.
 * onHandleIntent reads that map through isCancelled before the download starts and again after
 * each buffer. Every broadcast is built by reply, which copies the request's extras. This lets a
 * receiver match each broadcast to its request by FROM_URI, TO_PATH and TIMESTAMP.
 */
package com.evderel.mp3fullbass.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Broadcasts DOWNLOADING, PROGRESS as bytes
 * arrive, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each with the request's
 * extras. A failed or cancelled download leaves no file at TO_PATH.
 */
public class FileDownloader
  extends IntentService {

  /**
   * The time of the last CANCEL of each URI. Set on the main thread, read by the download.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  /**
   * Set in onCreate, which runs before any intent reaches onHandleIntent. Broadcasts sent through
   * it stay inside this app's process.
   */
  private LocalBroadcastManager localBroadcastManager;

  public FileDownloader() {
    // IntentService uses this name for its worker thread.
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A CANCEL must act here, as the downloads are handled one at a time: it stops the download of
   * its URI, running or queued, that was asked for before its TIMESTAMP. It is still queued, where
   * onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null && "com.evderel.mp3fullbass.myapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      // A later CANCEL for the same URI replaces the earlier time. A CANCEL with no TIMESTAMP
      // stores 0.
      cancelTimes.put(intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI"),
        intent.getLongExtra("com.evderel.mp3fullbass.myapp.extra.TIMESTAMP", 0L));
    }
    // The CANCEL intent is still queued, so it also reaches onHandleIntent, which skips it.
    return super.onStartCommand(intent, flags, startId);
  }

  private boolean isCancelled(final Intent request) {
    final Long cancelTime = cancelTimes.get(request.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI"));
    // A request counts as cancelled when its TIMESTAMP is not after the stored cancel time. With a
    // stored 1000, requests stamped 900 and 1000 are cancelled and one stamped 1100 is not. A
    // request with no TIMESTAMP reads as 0.
    return cancelTime != null && request.getLongExtra("com.evderel.mp3fullbass.myapp.extra.TIMESTAMP", 0L) <= cancelTime;
  }

  private Intent reply(final Intent request, final String action) {
    final Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every extra of the request is copied, and extras added afterwards, such as PROGRESS_BYTES,
    // go next to them.
    intent.putExtras(request);
    return intent;
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if ("com.evderel.mp3fullbass.myapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    final File file = new File(intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.TO_PATH"));
    // This check comes before the existence check, so a cancelled request reports CANCELLED even
    // when the file is already there.
    if (isCancelled(intent)) {
      localBroadcastManager.sendBroadcast(reply(intent, "com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.CANCELLED"));
      return;
    }
    // An existing file without OVERWRITE is reported as DOWNLOADED without any connection being
    // made.
    if (file.exists() && !intent.getBooleanExtra("com.evderel.mp3fullbass.myapp.extra.OVERWRITE", false)) {
      localBroadcastManager.sendBroadcast(reply(intent, "com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.DOWNLOADED"));
      return;
    }
    // DOWNLOADING is sent before the connection opens, so it can be followed by ERROR as well as
    // by PROGRESS.
    localBroadcastManager.sendBroadcast(reply(intent, "com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.DOWNLOADING"));
    String errorMessage = null;
    boolean cancelled = false;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.FROM_URI")).openConnection();
      connection.setRequestProperty("Accept", intent.getStringExtra("com.evderel.mp3fullbass.myapp.extra.ACCEPT_HEADER"));
      final String contentType = connection.getContentType();
      final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.evderel.mp3fullbass.myapp.extra.UNACCEPTABLE_MIME_TYPES");
      // A non-200 status gives a message such as "HTTP 404 Not Found". The MIME test uses only the
      // part before ";", trimmed, so "audio/mpeg; charset=x" is compared as "audio/mpeg". The test
      // is skipped when either the header or the list is missing.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        errorMessage = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
      } else if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
        errorMessage = "Unacceptable content type " + contentType;
      } else {
        // getContentLength returns -1 when the length is unknown, so TOTAL_BYTES can be -1 in
        // every PROGRESS.
        final long total = connection.getContentLength();
        long downloaded = 0;
        // FileOutputStream truncates an existing file, which is the OVERWRITE case. Both streams
        // are closed on every exit from the try.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
          final byte[] buffer = new byte[8192];
          int count;
          // The cancel flag is refreshed after each chunk is written, so a CANCEL stops the loop
          // before the next read. The file is left with the bytes written so far.
          while (!cancelled && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            downloaded += count;
            // One PROGRESS is sent per read of up to 8192 bytes, and PROGRESS_BYTES is the running
            // total. For example, reads of 8192 and then 3000 report 8192 and then 11192.
            localBroadcastManager.sendBroadcast(reply(intent, "com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.PROGRESS")
              .putExtra("com.evderel.mp3fullbass.myapp.extra.PROGRESS_BYTES", downloaded)
              .putExtra("com.evderel.mp3fullbass.myapp.extra.TOTAL_BYTES", total));
            cancelled = isCancelled(intent);
          }
        }
      }
    } catch (final IOException e) {
      // toString gives the exception's class name and its message.
      errorMessage = e.toString();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    if (cancelled || errorMessage != null) {
      // A partial or stale file is removed on cancel or error.
      file.delete();
    }
    // When closing the streams throws after a cancel, both flags hold, and CANCELLED is reported
    // instead of ERROR.
    if (cancelled) {
      localBroadcastManager.sendBroadcast(reply(intent, "com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.CANCELLED"));
    } else if (errorMessage != null) {
      localBroadcastManager.sendBroadcast(reply(intent, "com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.ERROR")
        .putExtra("com.evderel.mp3fullbass.myapp.extra.ERROR_MESSAGE", errorMessage));
    } else {
      localBroadcastManager.sendBroadcast(reply(intent, "com.evderel.mp3fullbass.myapp.FileDownloader.broadcast.DOWNLOADED"));
    }
  }

}
