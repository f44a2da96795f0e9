package trace;

/**
 * What identifies a span to its children: its trace and the trace's options.
 */
public final class SpanContext {
    private final TraceId traceId;
    private final TraceOptions traceOptions;

    private SpanContext(TraceId traceId, TraceOptions traceOptions) {
        this.traceId = traceId;
        this.traceOptions = traceOptions;
    }

    public static SpanContext create(TraceId traceId, TraceOptions traceOptions) {
        return new SpanContext(traceId, traceOptions);
    }
}
