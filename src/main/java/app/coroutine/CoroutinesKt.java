/*
 * Thin helpers for starting coroutines from Java and reporting start-up failures. startCoroutine
 * and startCancellableCoroutine intercept a continuation and resume it with Unit through the
 * cancellable dispatch path; the second first builds that continuation from a suspend block, its
 * receiver and a completion. If starting throws, resumeWithException hands the failure to the
 * completion and then rethrows the same throwable unchecked through sneakyThrow.
 */
package app.coroutine;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

public final class CoroutinesKt {

    public static final void resumeWithException(Continuation<?> continuation, Throwable exception) {
        resumeWithExceptionInternal(continuation, exception);
    }

    private static final void resumeWithExceptionInternal(Continuation<?> continuation, Throwable exception) {
        try {
            // The completion sees the failure first, and then the exception is thrown on to the
            // caller as well; if resumeWith itself throws, that throwable is what propagates
            // instead.
            continuation.resumeWith(Result.constructor_impl(ResultKt.createFailure(exception)));
            throw exception;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void startCoroutine(Continuation<? super Unit> continuation, Continuation<?> completion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            // Resuming with Unit starts the coroutine body; the interceptor taken from the
            // continuation's context decides where it runs.
            DispatchedContinuationKt.resumeCancellableWith$default(intercepted, Result.constructor_impl(Unit.INSTANCE), null, 2, null);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }

    }

    public static final <R, T> void startCancellableCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
        try {
            // The completion passed here receives the block's result or its failure once the
            // coroutine finishes.
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Result.constructor_impl(Unit.INSTANCE), onCancellation);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }

    }

    /**
     * Default-argument bridge: the mask decides whether onCancellation is kept or replaced by
     * null, and the final parameter is never read.
     */
    public static void startCancellableCoroutine(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object unused) {
        // bit 4 of the mask marks onCancellation as omitted
        if ((mask & 4) != 0) {
            onCancellation = null;
        }

        startCancellableCoroutine(block, receiver, completion, onCancellation);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so it never fails and the method never returns
        // normally; the declared return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
