/*
 * Two unrelated callbacks share one class, and kind, fixed by the constructor used, decides which
 * one runs. The nine shared fields hold the person screen's values for kind 0 and the recomposer's
 * working collections for kind 1, and invoke casts them back per kind. Kind 0 takes a
 * LazyListIntervalContent and appends three items to it. Kind 1 takes a frame time and drives the
 * frame clock when something awaits it. It then loops, recomposing and inserting movable content
 * until nothing is pending, and applies changes, late changes and completion inside a transparent
 * observer snapshot. A failure in any phase is reported to the recomposer and ends the frame.
 */
package app.zenvavan.android.client

import android.content.Context
import android.os.Trace

import androidx.collection.MutableScatterSet
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.CompositionImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.`Recomposer$runRecomposeAndApplyChanges$2`
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.snapshots.MutableSnapshot
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotKt
import androidx.compose.runtime.snapshots.TransparentObserverMutableSnapshot
import androidx.compose.runtime.snapshots.TransparentObserverSnapshot

import app.zenvavan.android.`MainActivity$$ExternalSyntheticLambda20`

/**
 * Kind 0 fills the person screen's lazy column (header, calls, extra section).
 * Kind 1 is the recomposer's frame callback: it sends the frame, recomposes invalidated
 * compositions, inserts pending movable content and finally applies all changes.
 */
class ClientContactsLambda12 : (Any?) -> Any? {
    /**
     * The two constructors set this to 0 or 1. invoke runs the frame branch for any value other
     * than 0.
     */
    @JvmField val kind: Int
    /**
     * Each field below carries a different type per kind. The first half of the name is the kind-0
     * meaning and the second half the kind-1 meaning, and the casts in invoke must match what the
     * constructor stored.
     */
    @JvmField val nameOrRecomposer: Any?
    @JvmField val colorsOrModifiedValues: Any?
    @JvmField val contactStateOrAlreadyComposed: Any?
    @JvmField val contextOrToLateApply: Any?
    @JvmField val listOrToRecompose: List<Any?>
    /**
     * Kind 0 keeps a callback that is handed to both the header and the calls item. Kind 1 keeps
     * the compositions whose recomposition produced changes.
     */
    @JvmField val onChangeOrToApply: Any?
    @JvmField val personOrToComplete: Any?
    @JvmField val stateOrToInsert: Any?
    @JvmField val secondStateOrChanges: Any?

    constructor(
        recomposer: Recomposer,
        modifiedValues: MutableScatterSet<Any?>,
        alreadyComposed: MutableScatterSet<Any?>,
        toRecompose: List<Any?>,
        toInsert: List<Any?>,
        toLateApply: MutableScatterSet<Any?>,
        toApply: List<Any?>,
        toComplete: MutableScatterSet<Any?>,
        changes: Set<*>
    ) {
        // In this frame-callback form, invoke mutates and clears these collections in place, so
        // every object passed here is changed by each call.
        this.kind = 1
        this.nameOrRecomposer = recomposer
        this.colorsOrModifiedValues = modifiedValues
        this.contactStateOrAlreadyComposed = alreadyComposed
        this.listOrToRecompose = toRecompose
        // The assignments do not follow parameter order. A collection stored in the wrong field
        // would only show up as a ClassCastException when invoke casts it.
        this.stateOrToInsert = toInsert
        this.contextOrToLateApply = toLateApply
        this.onChangeOrToApply = toApply
        this.personOrToComplete = toComplete
        this.secondStateOrChanges = changes
    }

    /**
     * In this person-screen form, all nine values are forwarded to the three item lambdas that
     * invoke builds, and none is read directly.
     */
    constructor(
        name: String,
        colors: IosColors,
        state: MutableState<*>,
        context: Context,
        list: List<Any?>,
        function: (Any?) -> Unit,
        person: Route.Person,
        state1: MutableState<*>,
        state2: MutableState<*>
    ) {
        this.kind = 0
        this.nameOrRecomposer = name
        this.colorsOrModifiedValues = colors
        this.contactStateOrAlreadyComposed = state
        this.contextOrToLateApply = context
        this.listOrToRecompose = list
        this.onChangeOrToApply = function
        this.personOrToComplete = person
        this.stateOrToInsert = state1
        this.secondStateOrChanges = state2
    }

    /**
     * Both kinds return Unit, including the early returns the frame branch makes after an error.
     */
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val name = nameOrRecomposer as String
                val colors = colorsOrModifiedValues as IosColors
                val state = contactStateOrAlreadyComposed as MutableState<*>
                val context = contextOrToLateApply as Context
                val list = listOrToRecompose
                val function = onChangeOrToApply as (Any?) -> Unit
                val person = personOrToComplete as Route.Person
                val state1 = stateOrToInsert as MutableState<*>
                val state2 = secondStateOrChanges as State<*>
                // The three items are appended in call order, so the list shows the header, then
                // the calls section, then the extra section. Each content lambda is wrapped in a
                // ComposableLambdaImpl with its own fixed key.
                val content = value as LazyListIntervalContent
                val header = PersonHeaderContent(name, colors, state, context, list, function, person, state1)
                LazyListIntervalContent.`item$default`(content, null, ComposableLambdaImpl(-408148160, header, true), 3)
                // The calls item reuses five of the header's inputs, and state2 goes only to the
                // third item.
                val calls = `ClientCallsUiKt$$ExternalSyntheticLambda28`(list, colors, context, function, state1)
                LazyListIntervalContent.`item$default`(content, null, ComposableLambdaImpl(1150746089, calls, true), 3)
                val extra = `MainActivity$$ExternalSyntheticLambda20`(3, colors, state2)
                LazyListIntervalContent.`item$default`(content, null, ComposableLambdaImpl(2102577928, extra, true), 3)
            }
            else -> {
                // In the frame branch the argument is the frame time, and the nine fields are
                // recast to the recomposer and its working collections.
                val recomposer = nameOrRecomposer as Recomposer
                val modifiedValues = colorsOrModifiedValues as MutableScatterSet<Any?>
                val alreadyComposed = contactStateOrAlreadyComposed as MutableScatterSet<Any?>
                val toRecompose = listOrToRecompose as MutableList<Any?>
                val toInsert = stateOrToInsert as MutableList<Any?>
                val toLateApply = contextOrToLateApply as MutableScatterSet<Any?>
                val toApply = onChangeOrToApply as MutableList<Any?>
                val toComplete = personOrToComplete as MutableScatterSet<Any?>
                val changes = secondStateOrChanges as Set<Any>
                val frameTime = value as Long
                // Only the awaiter flag is read under stateLock. The lock is released before
                // sendFrame runs.
                val hasAwaiters = synchronized(recomposer.stateLock) {
                    recomposer.hasBroadcastFrameClockAwaitersLocked
                }
                // With nobody awaiting the frame clock, the animation section is skipped and the
                // frame goes straight to recomposition.
                if (hasAwaiters) {
                    Trace.beginSection("Recomposer:animation")
                    try {
                        recomposer.broadcastFrameClock.sendFrame(frameTime)
                        // The global snapshot's modified set is checked under SnapshotKt.lock. If
                        // it is non-null and non-empty, the global snapshot is advanced before
                        // recomposition; a null or empty set skips the advance.
                        val pending = synchronized(SnapshotKt.lock) {
                            val modified = SnapshotKt.globalSnapshot.modified
                            modified != null && modified.isNotEmpty()
                        }
                        if (pending) {
                            SnapshotKt.`_access$advanceGlobalSnapshot`()
                        }
                    } finally {
                        Trace.endSection()
                    }
                }
                // Every return in the frame branch, including the error returns, passes through
                // the finally that ends this trace section.
                Trace.beginSection("Recomposer:recompose")
                try {
                    // This runs before the invalidations are copied, so anything it adds to
                    // compositionInvalidations is taken in this frame.
                    recomposer.recordComposerModifications()
                    // Under stateLock, every queued invalidation moves into toRecompose and the
                    // shared vector is emptied. Invalidations that arrive afterwards are picked up
                    // by the rescan after recomposition.
                    synchronized(recomposer.stateLock) {
                        val invalidations = recomposer.compositionInvalidations
                        val content = invalidations.content
                        val size = invalidations.size
                        for (i in 0 until size) {
                            toRecompose.add(content[i] as CompositionImpl)
                        }
                        recomposer.compositionInvalidations.clear()
                    }
                    // These two sets are per frame. modifiedValues is handed to recomposition and
                    // insertion, and alreadyComposed keeps a composition from being recomposed
                    // twice in one frame.
                    modifiedValues.clear()
                    alreadyComposed.clear()
                    // Each pass recomposes what is queued, rescans for newly affected
                    // compositions, and inserts pending movable content only when nothing is
                    // queued. The branch at the top applies everything once toRecompose and
                    // toInsert are both empty.
                    while (true) {
                        if (toRecompose.isEmpty() && toInsert.isEmpty()) {
                            // Nothing left to compose: apply the collected changes in an observing snapshot.
                            val current = SnapshotKt.currentSnapshot()
                            // A mutable current snapshot gets the mutable transparent wrapper, and
                            // anything else gets the read-only one. The wrapper is current only
                            // during the three apply phases.
                            val snapshot: Snapshot = if (current is MutableSnapshot) {
                                TransparentObserverMutableSnapshot(current, null, null, true, false)
                            } else {
                                TransparentObserverSnapshot(current, null, true, false)
                            }
                            try {
                                // The inner finally restores the previous snapshot before the
                                // outer finally disposes the wrapper, so the error returns below
                                // also leave the thread on its earlier snapshot.
                                val previous = snapshot.makeCurrent()
                                try {
                                    // All compositions in toApply join toComplete first, and then
                                    // each one applies its changes in list order.
                                    if (!toApply.isEmpty()) {
                                        try {
                                            val size = toApply.size
                                            for (i in 0 until size) {
                                                toComplete.add(toApply[i] as CompositionImpl)
                                            }
                                            val size1 = toApply.size
                                            for (i in 0 until size1) {
                                                (toApply[i] as CompositionImpl).applyChanges()
                                            }
                                        } catch (e: Throwable) {
                                            // On failure the error is reported, the recomposer's
                                            // working state is cleared and the frame ends. toApply
                                            // is emptied even if that handling throws.
                                            try {
                                                recomposer.processCompositionError(e, null)
                                                `Recomposer$runRecomposeAndApplyChanges$2`.`invokeSuspend$clearRecompositionState`(
                                                    recomposer, toRecompose, toInsert, toApply, toLateApply,
                                                    toComplete, modifiedValues, alreadyComposed
                                                )
                                            } finally {
                                                toApply.clear()
                                            }
                                            // Returning here skips late changes, changesApplied
                                            // and deriveStateLocked for this frame.
                                            return Unit
                                        }
                                        // This is emptied only after every applyChanges call has
                                        // returned.
                                        toApply.clear()
                                    }
                                    // Late changes come from movable content insertion and are
                                    // applied only after all regular changes. Their compositions
                                    // also join toComplete.
                                    if (toLateApply.isNotEmpty()) {
                                        try {
                                            // toComplete is a set, so a composition that is in
                                            // both toApply and toLateApply is completed once.
                                            toComplete.plusAssign(toLateApply)
                                            // The set is walked through its backing arrays.
                                            // metadata holds one Long per group of eight slots,
                                            // elements holds slot values at index group * 8 +
                                            // slot, and lastIndex is metadata.size - 2.
                                            val elements = toLateApply.elements
                                            val metadata = toLateApply.metadata
                                            val lastIndex = metadata.size - 2
                                            if (lastIndex >= 0) {
                                                var group = 0
                                                while (true) {
                                                    var slots = metadata[group]
                                                    // A group whose masked test equals the constant is
                                                    // skipped whole. Any other group is scanned slot by
                                                    // slot.
                                                    if (((slots.inv() shl 7) and slots and -9187201950435737472L)
                                                            != -9187201950435737472L) {
                                                        // count is 8 before the last group and 7 at it. For
                                                        // group 2 with lastIndex 5, (2 - 5).inv() is 2 and 2
                                                        // ushr 31 is 0. For group 5, 0.inv() is -1 and -1
                                                        // ushr 31 is 1.
                                                        val count = 8 - ((group - lastIndex).inv() ushr 31)
                                                        for (slot in 0 until count) {
                                                            // A low byte below 128 marks an occupied slot, and
                                                            // only those elements are cast and called.
                                                            if ((slots and 0xffL) < 128L) {
                                                                (elements[(group shl 3) + slot] as CompositionImpl)
                                                                    .applyLateChanges()
                                                            }
                                                            // Shifting by 8 brings the next slot's byte into the
                                                            // low position.
                                                            slots = slots shr 8
                                                        }
                                                        // A count of 7 means the last group was just
                                                        // scanned, so the walk stops.
                                                        if (count != 8) {
                                                            break
                                                        }
                                                    }
                                                    // Groups skipped by the mask test still end the walk
                                                    // here once the last index is reached.
                                                    if (group == lastIndex) {
                                                        break
                                                    }
                                                    group++
                                                }
                                            }
                                        } catch (e: Throwable) {
                                            // The error handling matches the apply phase, with
                                            // toLateApply emptied in the finally.
                                            try {
                                                recomposer.processCompositionError(e, null)
                                                `Recomposer$runRecomposeAndApplyChanges$2`.`invokeSuspend$clearRecompositionState`(
                                                    recomposer, toRecompose, toInsert, toApply, toLateApply,
                                                    toComplete, modifiedValues, alreadyComposed
                                                )
                                            } finally {
                                                toLateApply.clear()
                                            }
                                            return Unit
                                        }
                                        // This is emptied only after every late change has been
                                        // applied.
                                        toLateApply.clear()
                                    }
                                    // Every composition that applied regular or late changes is
                                    // told changesApplied, using the same slot walk as above.
                                    if (toComplete.isNotEmpty()) {
                                        try {
                                            val elements = toComplete.elements
                                            val metadata = toComplete.metadata
                                            val lastIndex = metadata.size - 2
                                            if (lastIndex >= 0) {
                                                var group = 0
                                                while (true) {
                                                    var slots = metadata[group]
                                                    if (((slots.inv() shl 7) and slots and -9187201950435737472L)
                                                            != -9187201950435737472L) {
                                                        val count = 8 - ((group - lastIndex).inv() ushr 31)
                                                        for (slot in 0 until count) {
                                                            if ((slots and 0xffL) < 128L) {
                                                                (elements[(group shl 3) + slot] as CompositionImpl)
                                                                    .changesApplied()
                                                            }
                                                            slots = slots shr 8
                                                        }
                                                        if (count != 8) {
                                                            break
                                                        }
                                                    }
                                                    if (group == lastIndex) {
                                                        break
                                                    }
                                                    group++
                                                }
                                            }
                                        } catch (e: Throwable) {
                                            // The same error handling applies again, and
                                            // toComplete is emptied even if that handling throws.
                                            try {
                                                recomposer.processCompositionError(e, null)
                                                `Recomposer$runRecomposeAndApplyChanges$2`.`invokeSuspend$clearRecompositionState`(
                                                    recomposer, toRecompose, toInsert, toApply, toLateApply,
                                                    toComplete, modifiedValues, alreadyComposed
                                                )
                                            } finally {
                                                toComplete.clear()
                                            }
                                            return Unit
                                        }
                                        toComplete.clear()
                                    }
                                } finally {
                                    Snapshot.restoreCurrent(previous)
                                }
                            } finally {
                                snapshot.dispose()
                            }
                            // deriveStateLocked runs under stateLock only after the observer
                            // snapshot has been restored and disposed.
                            synchronized(recomposer.stateLock) {
                                recomposer.deriveStateLocked()
                            }
                            // Objects created during the frame are reported as initialized to the
                            // snapshot that is current again.
                            SnapshotKt.currentSnapshot().`notifyObjectsInitialized$runtime`()
                            // Resetting the per-frame sets and compositionsRemoved lets the next
                            // frame start empty.
                            alreadyComposed.clear()
                            modifiedValues.clear()
                            recomposer.compositionsRemoved = null
                            return Unit
                        }
                        // Each queued composition is recomposed against modifiedValues, and a
                        // non-null result is added to toApply. Every attempted composition goes
                        // into alreadyComposed, so the rescan never queues it again this frame.
                        try {
                            val size = toRecompose.size
                            for (i in 0 until size) {
                                val composition = toRecompose[i] as CompositionImpl
                                val recomposed = recomposer.performRecompose(composition, modifiedValues)
                                if (recomposed != null) {
                                    toApply.add(recomposed)
                                }
                                alreadyComposed.add(composition)
                            }
                        } catch (e: Throwable) {
                            // A recomposition failure is reported and the working state is
                            // cleared. toRecompose is emptied even if that handling throws.
                            try {
                                recomposer.processCompositionError(e, null)
                                `Recomposer$runRecomposeAndApplyChanges$2`.`invokeSuspend$clearRecompositionState`(
                                    recomposer, toRecompose, toInsert, toApply, toLateApply,
                                    toComplete, modifiedValues, alreadyComposed
                                )
                            } finally {
                                toRecompose.clear()
                            }
                            return Unit
                        }
                        // This is emptied before the rescan so it receives only new candidates.
                        toRecompose.clear()
                        // A rescan is needed only when recomposition wrote state or new
                        // invalidations arrived meanwhile. Otherwise the pass falls through to
                        // movable content insertion.
                        if (modifiedValues.isNotEmpty() || recomposer.compositionInvalidations.size != 0) {
                            synchronized(recomposer.stateLock) {
                                // Known compositions not yet composed in this frame are queued
                                // when they observe any of changes.
                                val known = recomposer.knownCompositionsLocked()
                                val size = known.size
                                for (i in 0 until size) {
                                    val composition = known[i] as CompositionImpl
                                    if (!alreadyComposed.contains(composition) && composition.observesAnyOf(changes)) {
                                        toRecompose.add(composition)
                                    }
                                }
                                // New invalidations move to toRecompose and the vector is
                                // compacted in place, while entries already composed or already
                                // queued stay. Example: with A, B, C, D where B and D move, moved
                                // ends at 2, C shifts to index 1, newSize is 2 and indexes 2 and 3
                                // are nulled, leaving A, C.
                                val invalidations = recomposer.compositionInvalidations
                                val size1 = invalidations.size
                                var moved = 0
                                for (index in 0 until size1) {
                                    val composition = invalidations.content[index] as CompositionImpl
                                    if (!alreadyComposed.contains(composition) && !toRecompose.contains(composition)) {
                                        toRecompose.add(composition)
                                        moved++
                                    } else if (moved > 0) {
                                        val content = invalidations.content
                                        content[index - moved] = content[index]
                                    }
                                }
                                val content = invalidations.content
                                val newSize = size1 - moved
                                // Nulling the vacated tail drops references held past newSize.
                                content.fill(null, newSize, size1)
                                invalidations.size = newSize
                            }
                        }
                        // Newly queued compositions go round the loop again before any insertion.
                        if (!toRecompose.isEmpty()) {
                            continue
                        }
                        try {
                            // Insertion runs only when nothing is left to recompose. fillToInsert
                            // refills toInsert from the recomposer, each performInsertValues
                            // result is added to toLateApply, and the loop ends when a refill
                            // leaves toInsert empty.
                            `Recomposer$runRecomposeAndApplyChanges$2`.`invokeSuspend$fillToInsert`(toInsert, recomposer)
                            // When this loop exits, toInsert is empty and toRecompose is
                            // untouched, so the next pass of the outer loop takes the apply
                            // branch.
                            while (!toInsert.isEmpty()) {
                                val inserted = recomposer.performInsertValues(toInsert, modifiedValues) as Iterable<*>
                                for (item in inserted) {
                                    toLateApply.plusAssign(item)
                                }
                                `Recomposer$runRecomposeAndApplyChanges$2`.`invokeSuspend$fillToInsert`(toInsert, recomposer)
                            }
                        } catch (e: Throwable) {
                            // An insertion failure is reported, the working state is cleared, and
                            // the frame ends.
                            recomposer.processCompositionError(e, null)
                            `Recomposer$runRecomposeAndApplyChanges$2`.`invokeSuspend$clearRecompositionState`(
                                recomposer, toRecompose, toInsert, toApply, toLateApply,
                                toComplete, modifiedValues, alreadyComposed
                            )
                            return Unit
                        }
                    }
                } finally {
                    Trace.endSection()
                }
            }
        }
        // Kind 0 reaches this return after adding its items.
        return Unit
    }
}
