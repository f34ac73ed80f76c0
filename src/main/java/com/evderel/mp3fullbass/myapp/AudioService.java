package com.evderel.mp3fullbass.myapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track with MediaPlayer: PLAY (the track's Uri as data, its title as an extra) and STOP.
 * While it plays it is in the foreground with a notification naming the track and the playlist it
 * plays from; STOP, an error or the track's end stop it and take the notification away.
 */
public class AudioService extends Service {

  static final String ACTION_PLAY = "com.evderel.mp3fullbass.myapp.AudioService.action.PLAY";

  static final String ACTION_STOP = "com.evderel.mp3fullbass.myapp.AudioService.action.STOP";

  static final String EXTRA_TITLE = "com.evderel.mp3fullbass.myapp.extra.TITLE";

  /**
   * The playlist the tracks are played from, as the playlist managers last loaded or expanded it.
   */
  static Playlist playlist;

  private MediaPlayer player;

  static void playlistLoaded(final Playlist playlist) {
    AudioService.playlist = playlist;
  }

  static void playlistExpanded(final Playlist playlist) {
    AudioService.playlist = playlist;
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
      releasePlayer();
      player = new MediaPlayer();
      player.setOnPreparedListener(MediaPlayer::start);
      player.setOnCompletionListener(mediaPlayer -> stop());
      player.setOnErrorListener((mediaPlayer, what, extra) -> {
        stop();
        return true;
      });
      try {
        player.setDataSource(this, intent.getData());
        player.prepareAsync();
        startForeground(R.id.audio_player_notification, buildNotification(intent.getStringExtra(EXTRA_TITLE)));
      } catch (final IOException e) {
        stop();
      }
    } else {
      stop();
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    super.onDestroy();
  }

  private android.app.Notification buildNotification(final String title) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(new NotificationChannel("audio_player",
        getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }
    return new NotificationCompat.Builder(this, "audio_player")
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(title)
      .setContentText(playlist != null ? playlist.name : "")
      .setOngoing(true)
      .build();
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void stop() {
    releasePlayer();
    stopForeground(true);
    stopSelf();
  }
}
