package lib.tracing.trace.sampling;

import lib.tracing.trace.Status;

import java.util.Map;

/**
 * Keeps sampled spans by name.
 */
public abstract class SpanStore {

    /** How many spans of one name were sampled, by latency bucket and by error code. */
    public abstract static class Summary {
        public abstract Map<Object, Integer> getNumbersOfLatencySampledSpans();

        public abstract Map<Status.Code, Integer> getNumbersOfErrorSampledSpans();
    }
}
