package util.random;

import app.random.RandomProvider;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends RandomProvider {

  @Override
  public Random createRandom() {
    // ThreadLocalRandom.current() belongs to the calling thread, so don't share the returned
    // instance across threads.
    final Random rand = ThreadLocalRandom.current();
    return rand;
  }

}
