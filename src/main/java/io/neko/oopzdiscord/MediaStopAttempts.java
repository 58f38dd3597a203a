/*
 * Runs stop actions one at a time, recording each Exception or LinkageError with its label instead
 * of letting it propagate, and then folds the recorded failures into one IllegalStateException.
 * attempt may be called any number of times before buildFailure; failures only accumulate, because
 * nothing here clears them.
 */
package io.neko.oopzdiscord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class MediaStopAttempts {
    /**
     * Holds label and throwable pairs in the order the failures happened.
     */
    public final ArrayList failures = new ArrayList<>();

    public final void attempt(String label, Function0 action) {
        ArrayList failures = this.failures;
        try {
            action.invoke();
            return;
        } catch (Exception e) {
            failures.add(new Pair(label, e));
        } catch (LinkageError e) {
            failures.add(new Pair(label, e));
        }
    }

    // Combines all recorded failures into one exception: the first is the cause, the rest are suppressed.
    public final IllegalStateException buildFailure(String str) {
        ArrayList failures = this.failures;
        // With no failures the result is null, meaning every attempt succeeded.
        if (failures.isEmpty()) {
            return null;
        }
        // The message is str, a full-width colon, then each failure as rendered by
        // MediaStopFailureText.DESCRIBE, joined by full-width semicolons; a limit of -1 means none
        // are cut.
        String message = str + "：" + CollectionsKt.joinToString(failures, "；", "", "", -1, "...", MediaStopFailureText.DESCRIBE);
        Intrinsics.checkNotNullParameter(failures, "<this>");
        if (failures.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        Throwable cause = (Throwable) ((Pair) failures.get(0)).getSecond();
        IllegalStateException exception = new IllegalStateException(message, cause);
        // With three failures the first becomes the cause and the other two are suppressed; with
        // one failure nothing is suppressed.
        int size = failures.size();
        int restSize = size - 1;
        List rest;
        if (restSize <= 0) {
            rest = CollectionsKt.emptyList();
        } else if (restSize == 1) {
            if (failures.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            rest = Collections.singletonList(failures.get(CollectionsKt.getLastIndex(failures)));
        } else {
            ArrayList arrayList = new ArrayList(restSize);
            for (int i = 1; i < size; i++) {
                arrayList.add(failures.get(i));
            }
            rest = arrayList;
        }
        for (Pair failure : (List<Pair>) rest) {
            exception.addSuppressed((Throwable) failure.getSecond());
        }
        return exception;
    }
}
