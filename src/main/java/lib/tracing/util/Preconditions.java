/*
 * Static checks that throw at once with the given message, turned into text by String.valueOf, so
 * a null message reads "null".
 */
package lib.tracing.util;

/**
 * Argument and state checks for the tracing helpers.
 */
public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Returns its argument, so a check and an assignment fit in one expression.
     */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }
}
