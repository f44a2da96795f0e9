package trace;

import lib.tracing.util.Preconditions;

/**
 * Builds a span of a given name under a parent.
 */
public abstract class SpanBuilder {

    /** Builds nothing; what a no-op Tracer hands out. */
    static final class NoopSpanBuilder extends SpanBuilder {
        private NoopSpanBuilder(String spanName) {
            Preconditions.checkNotNull(spanName, "name");
        }

        static NoopSpanBuilder create(String spanName, SpanContext parent) {
            return new NoopSpanBuilder(spanName);
        }
    }
}
