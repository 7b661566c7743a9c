package com.ellavo.mp3suaratokek;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** Binder of the app's own services: clients in the same process read the service from it. */
public class LocalBinder<T> extends Binder {

  public final WeakReference<T> serviceRef;

  public LocalBinder(T service) {
    serviceRef = new WeakReference<>(service);
  }
}
