/*
 * Wraps an e_2 client as a p_2: a and b pass the call object straight to the client's f and g and
 * return what comes back, and d returns the client's m looper.
 */
package app.api.internal;

import android.os.Looper;

import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;

import w1.a_2;
import w1.e_2;
import w1.l_2;
import app.api.internal.p_2;

public final class ConnectionlessClientWrapper<O extends a_2.d_2> extends p_2 {
  @NotOnlyInitialized
  private final e_2<O> client;

  public ConnectionlessClientWrapper(e_2<O> api) {
    // Hands p_2 the not-supported message; only a, b and d are forwarded to the client.
    super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
    this.client = api;
  }

  @Override
  public final <A extends a_2.b_2, R extends l_2, T extends com.google.android.gms.common.api.internal.b_2<R, A>> T a(T call) {
    return this.client.f(call);
  }

  @Override
  public final <A extends a_2.b_2, T extends com.google.android.gms.common.api.internal.b_2<? extends l_2, A>> T b(T call) {
    return this.client.g(call);
  }

  @Override
  public final Looper d() {
    return this.client.m();
  }
}
