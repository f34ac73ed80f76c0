package com.evderel.mp3fullbass.myapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files it is given, then tells the callback on the main thread whether all were
 * deleted.
 */
public class FileDeleteTask
  extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onResult(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(final DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(final String... paths) {
    boolean deleted = true;
    for (final String path : paths) {
      deleted &= new File(path).delete();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(final Boolean result) {
    callback.onResult(result);
  }

}
