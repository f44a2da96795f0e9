/*
 * Base tracer that creates span builders and makes a span current. getTracer always returns the
 * shared no-op tracer, whose builders come from SpanBuilder.NoopSpanBuilder. spanBuilder uses the
 * current span as the parent.
 */
package trace;

import com.google.errorprone.annotations.MustBeClosed;
import lib.tracing.common.Scope;
import lib.tracing.util.Preconditions;

public abstract class Tracer {
    private static final Tracer.NoopTracer NOOP_TRACER = new Tracer.NoopTracer();

    protected Tracer() {
    }

    static Tracer getTracer() {
        return NOOP_TRACER;
    }

    /**
     * The returned Scope must be closed; Error Prone's MustBeClosed check flags callers that do
     * not close it.
     */
    @MustBeClosed
    public final Scope withSpan(SpanContext span) {
        return CurrentSpan.withSpan(Preconditions.checkNotNull(span, "span"), false);
    }

    public final SpanBuilder spanBuilder(String spanName) {
        // Uses whatever CurrentSpan.get returns as the parent, so the new span nests under the
        // span active on this thread.
        return this.spanBuilderWithRemoteParent(spanName, CurrentSpan.get());
    }

    public abstract SpanBuilder spanBuilderWithRemoteParent(String spanName, SpanContext parent);

    private static final class NoopTracer extends Tracer {
        @Override
        public SpanBuilder spanBuilderWithRemoteParent(String spanName, SpanContext parent) {
            return SpanBuilder.NoopSpanBuilder.create(spanName, parent);
        }
    }
}
