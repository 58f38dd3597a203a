package io.neko.oopzdiscord;

import java.util.List;

import util.Utils;

public final class AudioSettingTransactionKt {
    /**
     * Applies the value to every step and commits only if all of them succeed. If unmuting fails,
     * the steps are rolled back and the original exception is rethrown. Voice is left when muting
     * fails or the rollback fails.
     */
    public static final void applyWithRollback(boolean value, boolean rollbackValue, List steps, C1.l_2 commit, C1.a_2 leaveVoice, boolean muting) {
        try {
            for (C1.l_2 step : (List<C1.l_2>) steps) {
                step.d(value);
            }
        } catch (Exception exc) {
            boolean leftVoice = true;
            // A failed mute is never rolled back; it always leaves voice.
            if (!muting) {
                // Restore the previous value; only leave voice if that also fails.
                boolean rollbackFailed = false;
                for (C1.l_2 step : (List<C1.l_2>) steps) {
                    try {
                        step.d(rollbackValue);
                    } catch (Exception e) {
                        Utils.addSuppressed(exc, e);
                        rollbackFailed = true;
                    }
                }
                if (!rollbackFailed) {
                    throw exc;
                }
            }
            try {
                leaveVoice.a();
            } catch (Exception e2) {
                Utils.addSuppressed(exc, e2);
                leftVoice = false;
            }
            String str = muting ? "静音失败" : "恢复失败";
            throw new IllegalStateException((exc.getMessage() != null ? exc.getMessage() : "声音设置失败") + '；' + (leftVoice ? str + "，已退出语音" : str + "，请退出语音后重试"), exc);
        }
        commit.d(value);
    }
}
