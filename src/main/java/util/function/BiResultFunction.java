package util.function;

import m3.c_2;

/**
 * Two-argument function whose result type R is also c_2's type argument.
 */
public interface BiResultFunction<P1, P2, R> extends c_2<R> {
  R apply(P1 arg1, P2 arg2);
}
