package trace;

import lib.tracing.common.Scope;

/**
 * The span the current thread works in. withSpan makes a span current until its scope is closed,
 * which restores the one before.
 */
final class CurrentSpan {
    private static final ThreadLocal<SpanContext> CURRENT = new ThreadLocal<>();

    private CurrentSpan() {
    }

    /** The current span, or null when there is none. */
    static SpanContext get() {
        return CURRENT.get();
    }

    /** endSpan has no effect for span contexts, which have nothing to end. */
    static Scope withSpan(SpanContext span, boolean endSpan) {
        final SpanContext previous = CURRENT.get();
        CURRENT.set(span);
        return new Scope() {
            @Override
            public void close() {
                CURRENT.set(previous);
            }
        };
    }
}
