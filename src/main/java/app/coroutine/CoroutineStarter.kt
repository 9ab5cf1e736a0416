/*
 * Starts a suspending block directly on the calling thread instead of through a dispatcher. It
 * either feeds the outcome to a completion continuation or turns it into a scope coroutine's final
 * state. Both functions call the block by casting it to a plain two-argument function, with the
 * continuation as the last argument. A COROUTINE_SUSPENDED return therefore means the block will
 * resume that continuation itself later.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import i4.c2_2
import i4.s0_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.u_2
import kotlinx.coroutines.internal.updateThreadContext

object CoroutineStarter {

    // Runs block right away in the current thread under the completion's context;
    // resumes the completion unless the block suspends.
    @JvmStatic
    fun <R, T> startUndispatched(block: suspend (R) -> T, receiver: R, completion: Continuation<T>) {
        val coroutine = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            // The completion's thread-context elements are installed only for the block's
            // synchronous run and restored in finally, even when it throws.
            val oldValue = updateThreadContext(context, null)
            try {
                (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            // A synchronous throw is delivered to the completion as a failure rather than escaping
            // to the caller.
            coroutine.resumeWith(Result.failure(e))
            return
        }
        if (result !== COROUTINE_SUSPENDED) coroutine.resume(result as T)
    }

    // Runs block right away on behalf of the scope coroutine and returns its final state,
    // or COROUTINE_SUSPENDED if it is not complete yet.
    @JvmStatic
    fun <T, R> undispatchedResult(coroutine: ScopeCoroutine<T>, receiver: R, block: suspend (R) -> T): Any? {
        val result = try {
            (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
        } catch (e: Throwable) {
            // Wrapping the throw lets it go through makeCompletingOnce like any other result, so
            // the coroutine's own completion rules decide the outcome.
            CompletedExceptionally(e)
        }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        val state = coroutine.makeCompletingOnce(result)
        // A state equal to c2_2.b is reported to the caller as a suspension rather than as a
        // value.
        if (state === c2_2.b) return COROUTINE_SUSPENDED
        if (state is CompletedExceptionally) {
            val exception = state.cause
            val baseContinuation = coroutine.uCont
            // An exceptional final state is thrown back to the caller rather than returned; it is
            // first passed through u_2.a only when s0_2.d() is true and uCont is a
            // CoroutineStackFrame.
            throw if (s0_2.d() && baseContinuation is CoroutineStackFrame) {
                u_2.a(exception, baseContinuation)
            } else {
                exception
            }
        }
        return c2_2.h(state)
    }

}
