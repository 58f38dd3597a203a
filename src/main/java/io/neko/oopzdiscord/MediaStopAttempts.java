package io.neko.oopzdiscord;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import collect.Singletons;
import errors.LabeledError;
import util.Utils;

public final class MediaStopAttempts {
    public final ArrayList failures = new ArrayList<>();

    /**
     * Records a failure instead of throwing, so later stop attempts still run. Exceptions and
     * LinkageErrors are caught; other Errors propagate.
     */
    public final void attempt(String label, C1.a_2 action) {
        ArrayList failures = this.failures;
        try {
            action.a();
            return;
        } catch (Exception e) {
            failures.add(new LabeledError(label, e));
        } catch (LinkageError e) {
            failures.add(new LabeledError(label, e));
        }
    }

    // Combines all recorded failures into one exception: the first is the cause, the rest are suppressed.
    public final IllegalStateException buildFailure(String str) {
        ArrayList failures = this.failures;
        // Returns null when every attempt succeeded.
        if (failures.isEmpty()) {
            return null;
        }
        String message = str + "：" + v1.g_2.S(failures, "；", MediaStopAttempts$failure$error$1.DESCRIBE, 30);
        D1.f_2.e("<this>", failures);
        if (failures.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        Throwable cause = (Throwable) ((LabeledError) failures.get(0)).error;
        IllegalStateException exception = new IllegalStateException(message, cause);
        int size = failures.size();
        int restSize = size - 1;
        List rest;
        if (restSize <= 0) {
            rest = v1.o_2.a;
        } else if (restSize == 1) {
            if (failures.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            rest = Singletons.listOf(failures.get(v1.h.O(failures)));
        } else {
            ArrayList arrayList = new ArrayList(restSize);
            for (int i = 1; i < size; i++) {
                arrayList.add(failures.get(i));
            }
            rest = arrayList;
        }
        // Every failure after the first becomes suppressed on the result. With a single failure,
        // the result has none.
        for (LabeledError failure : (List<LabeledError>) rest) {
            Utils.addSuppressed(exception, (Throwable) failure.error);
        }
        return exception;
    }
}
