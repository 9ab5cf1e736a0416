package util.function;

import kotlin.Function;

/**
 * Two-argument function whose result type R is also Function's type argument.
 */
public interface BiResultFunction<P1, P2, R> extends Function<R> {
  R apply(P1 arg1, P2 arg2);
}
