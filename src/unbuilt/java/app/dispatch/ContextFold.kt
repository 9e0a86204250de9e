package app.dispatch

import android.os.CancellationSignal
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.ThreadContextElement
import yads.g50
import yads.i50
import yads.l22
import yads.l50
import yads.pe2
import yads.r50
import yads.w50

/**
 * Kind codes are matched in invoke; kind 17 and any unlisted value use the final else branch.
 */
internal const val PM_STORE_DRAIN_MERGE = 0
internal const val PM_STORE_TRACE_MERGE = 1
internal const val REQUEST_COMPUTE_COMBINE = 2
internal const val DATA_EVACUATOR_BATCH = 3
internal const val EXPAND_SINK_CHECK = 4
internal const val REQUEST_COMBINE_ELEMENT = 5
internal const val COMBINE_UNDISPATCH = 6
internal const val COMBINE_COUNT = 7
internal const val COUNT_ELEMENTS = 8
internal const val COUNT_THREAD_ELEMENTS = 9
internal const val FIND_THREAD_ELEMENT = 10
internal const val UPDATE_THREAD_STATE = 11
internal const val CANCEL_REVIEW = 12
internal const val LINK_OUTCOME_RENDER = 13
internal const val LINK_PAYLOAD_DRAIN = 14
internal const val PM_MANAGER_OBSERVE_MERGE = 15
internal const val JOIN_ELEMENTS = 16

// Two-argument operations selected by kind, used as folds and callbacks.
class ContextFold(@JvmField val kind: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Each branch casts p1 and p2 to its own types, so a mismatched call fails with a cast
     * exception.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        PM_STORE_DRAIN_MERGE -> {
            i50.a(p1 as g50?, p2 as Double)
        }
        PM_STORE_TRACE_MERGE -> {
            l50.a(p1 as g50?, p2 as Double)
        }
        REQUEST_COMPUTE_COMBINE -> {
            pe2.a(p1 as l22?, p2 as l22?)
        }
        DATA_EVACUATOR_BATCH -> {
            r50.a(p1 as g50?, p2 as Double)
        }
        EXPAND_SINK_CHECK -> {
            w50.a(p1 as g50?, p2 as Double)
        }
        REQUEST_COMBINE_ELEMENT -> {
            // Both arguments are only type-checked, and p1 is returned unchanged, so a fold using
            // this branch yields its initial Boolean.
            p1 as Boolean
            p2 as CoroutineContext.Element?
            p1
        }
        // plus merges the element into the accumulated context, replacing any element with the
        // same key.
        COMBINE_UNDISPATCH -> (p1 as CoroutineContext).plus(p2 as CoroutineContext.Element)
        COMBINE_COUNT -> (p1 as CoroutineContext).plus(p2 as CoroutineContext.Element)
        // Counts every element. A fold starting at 0 over a three-element context returns 3.
        COUNT_ELEMENTS -> {
            p2 as CoroutineContext.Element?
            val acc = p1 as Int
            acc + 1
        }
        // counts the thread context elements
        COUNT_THREAD_ELEMENTS -> {
            p2 as CoroutineContext.Element?
            if (p2 is ThreadContextElement<*>) {
                // Starting from 0, the first thread element is returned as itself. On the next
                // one, p1 is no longer an Int, so acc is 1 and the result is 2, then 3. The result
                // is the element when there is exactly one, and a count otherwise.
                val acc = if (p1 is Int) p1 else 1
                if (acc == 0) p2 else acc + 1
            } else p1
        }
        // finds the first thread context element
        FIND_THREAD_ELEMENT -> {
            // Once an element has been found, the elvis keeps it, so later thread context elements
            // are ignored.
            p2 as CoroutineContext.Element?
            val acc = p1 as ThreadContextElement<*>?
            acc ?: (p2 as? ThreadContextElement<*>)
        }
        // updates each thread context element and records its old state
        UPDATE_THREAD_STATE -> {
            // b and c are parallel arrays indexed by d, recording each element's old state with
            // the element in fold order. They need at least one slot per thread context element,
            // or the write at d throws.
            val continuationState = p1 as I8.v_2
            val element = p2 as CoroutineContext.Element?
            if (element is ThreadContextElement<*>) {
                @Suppress("UNCHECKED_CAST")
                val threadState: ThreadContextElement<Any?> =
                    element as ThreadContextElement<Any?>
                val oldState = threadState.updateThreadContext(continuationState.a)
                val i = continuationState.d
                continuationState.b[i] = oldState
                continuationState.c[i] = threadState
                continuationState.d = i + 1
            }
            continuationState
        }
        // Always returns Unit; G receives the signal and the callback, and its result is
        // discarded.
        CANCEL_REVIEW -> {
            val signal = p1 as CancellationSignal?
            val callback = p2 as Function0<*>
            Z.b_2.d
            l9.d_2.G(signal, callback)
            Unit
        }
        // runs the callback unless the signal is cancelled
        LINK_OUTCOME_RENDER -> {
            val signal = p1 as CancellationSignal?
            val callback = p2 as Function0<*>
            if (!Y.d_2.a(signal)) {
                callback.invoke()
            }
            Unit
        }
        // As in the branch above, the callback's return value is discarded and Unit is returned
        // either way.
        LINK_PAYLOAD_DRAIN -> {
            val signal = p1 as CancellationSignal?
            val callback = p2 as Function0<*>
            if (!Y.d_2.a(signal)) {
                callback.invoke()
            }
            Unit
        }
        // Returns whatever AudioSwitchManager.b produces for the list and the f_2.
        PM_MANAGER_OBSERVE_MERGE -> AudioSwitchManager.b(p1 as List<*>?, p2 as S6.f_2?)
        // joins the elements' text with commas
        JOIN_ELEMENTS -> {
            val acc = p1 as String
            val element = p2 as CoroutineContext.Element
            // The empty check avoids a leading separator. Folding from an empty string over
            // elements A and B gives "A, B", while a non-empty start value is kept as the prefix.
            if (acc.isEmpty()) {
                element.toString()
            } else {
                "$acc, $element"
            }
        }
        // adds an element to a context, keeping the interceptor outermost
        else -> {
            val left = p1 as CoroutineContext
            val element = p2 as CoroutineContext.Element
            // Removing the element's key first makes the new element replace an old one of the
            // same key. If nothing else remains, the element alone is the result.
            val removed = left.minusKey(element.key)
            if (removed === EmptyCoroutineContext) {
                element
            } else {
                // For example, with a context of an interceptor D and a name N plus a job J, the
                // interceptor is D and the others are N, so the result is i8.b_2(D, i8.b_2(J, N)).
                // The interceptor is always the first argument of the outermost call.
                val interceptor = removed[ContinuationInterceptor] as ContinuationInterceptor?
                if (interceptor == null) i8.b_2(element, removed)
                else {
                    val others = removed.minusKey(ContinuationInterceptor)
                    if (others === EmptyCoroutineContext) i8.b_2(interceptor, element)
                    else i8.b_2(interceptor, i8.b_2(element, others))
                }
            }
        }
    }
}
