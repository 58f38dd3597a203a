/*
 * Applies a boolean audio setting through a list of step callbacks and commits it only if every
 * step succeeds. When a step fails while not muting, every step is run again with rollbackValue,
 * and the original exception is rethrown if all of them succeed. When muting, or when rollback
 * fails, voice is left and an IllegalStateException is thrown whose message says whether leaving
 * worked.
 */
package io.neko.oopzdiscord;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class AudioSettingTransactionKt {
    public static final void applyWithRollback(boolean value, boolean rollbackValue, List<Function1<Boolean, Unit>> steps, Function1<Boolean, Unit> commit, Function0<Unit> leaveVoice, boolean muting) {
        try {
            for (Function1<Boolean, Unit> step : steps) {
                step.invoke(value);
            }
        } catch (Exception exc) {
            boolean leftVoice = true;
            if (!muting) {
                // Restore the previous value; only leave voice if that also fails.
                boolean rollbackFailed = false;
                // Rollback runs every step, including ones never reached, and keeps going after a
                // failure so that each step gets a try.
                for (Function1<Boolean, Unit> step : steps) {
                    try {
                        step.invoke(rollbackValue);
                    } catch (Exception e) {
                        exc.addSuppressed(e);
                        rollbackFailed = true;
                    }
                }
                if (!rollbackFailed) {
                    throw exc;
                }
            }
            try {
                leaveVoice.invoke();
            } catch (Exception e2) {
                exc.addSuppressed(e2);
                leftVoice = false;
            }
            String str = muting ? "静音失败" : "恢复失败";
            throw new IllegalStateException((exc.getMessage() != null ? exc.getMessage() : "声音设置失败") + '；' + (leftVoice ? str + "，已退出语音" : str + "，请退出语音后重试"), exc);
        }
        commit.invoke(value);
    }
}
