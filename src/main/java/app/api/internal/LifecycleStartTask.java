/*
 * Replays lifecycle callbacks on one LifecycleCallback to bring it up to its host's current state,
 * reading that state and the saved bundle through LifecycleHost's static accessors.
 */
package app.api.internal;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleStartTask implements Runnable {
  final LifecycleCallback callback;
  final LifecycleHost outer;
  final String tag;

  LifecycleStartTask(LifecycleHost host, LifecycleCallback lifecycleCallback, String tag) {
    this.outer = host;
    this.callback = lifecycleCallback;
    this.tag = tag;
  }

  @Override
  public final void run() {
    // The steps run in rising order and each reads the state afresh, so state 3 calls f, j and h
    // in that order, and state 0 calls nothing.
    if (LifecycleHost.getState(this.outer) > 0) {
      LifecycleCallback lifecycleCallback = this.callback;
      Bundle savedBundle = LifecycleHost.getSavedBundle(this.outer);
      // f gets the sub-bundle saved under tag, or null when the host has no saved bundle.
      lifecycleCallback.f(savedBundle != null ? savedBundle.getBundle(this.tag) : null);
    }
    if (LifecycleHost.getState(this.outer) >= 2) {
      this.callback.j();
    }
    if (LifecycleHost.getState(this.outer) >= 3) {
      this.callback.h();
    }
    if (LifecycleHost.getState(this.outer) >= 4) {
      this.callback.k();
    }
    if (LifecycleHost.getState(this.outer) >= 5) {
      this.callback.g();
    }
  }
}
