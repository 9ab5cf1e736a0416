/*
 * Supplies the calling thread's ThreadLocalRandom as the backing Random for Kotlin's random API.
 */
package util.random;

import kotlin.random.AbstractPlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends AbstractPlatformRandom {

  @Override
  public Random getImpl() {
    // ThreadLocalRandom.current() returns the current thread's own generator, so the result is not
    // meant to be shared across threads.
    final Random rand = ThreadLocalRandom.current();
    return rand;
  }

}
