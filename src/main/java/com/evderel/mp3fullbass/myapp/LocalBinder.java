package com.evderel.mp3fullbass.myapp;

import android.os.Binder;

/**
 * Returned by a service's onBind, so a client in this process gets the service itself.
 */
public class LocalBinder<T>
  extends Binder {

  private final T service;

  public LocalBinder(final T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }

}
