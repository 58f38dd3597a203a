package io.neko.oopzdiscord;

import errors.LabeledError;

final class MediaStopAttempts$failure$error$1 extends D1.g_2 implements C1.l_2 {
    public static final MediaStopAttempts$failure$error$1 DESCRIBE = new MediaStopAttempts$failure$error$1(1);

    public MediaStopAttempts$failure$error$1(int arity) {
        super(arity);
    }

    @Override
    public final Object d(Object obj) {
        LabeledError labeledError = (LabeledError) obj;
        D1.f_2.e("<name for destructuring parameter 0>", labeledError);
        String label = (String) labeledError.label;
        Throwable error = (Throwable) labeledError.error;
        StringBuilder sb = new StringBuilder();
        sb.append(label);
        sb.append('：');
        String message = error.getMessage();
        if (message == null) {
            message = error.getClass().getSimpleName();
        }
        sb.append(message);
        return sb.toString();
    }
}
