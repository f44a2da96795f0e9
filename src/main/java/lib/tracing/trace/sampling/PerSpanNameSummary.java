/*
 * Immutable summary for one span name that holds two maps: sampled-span counts keyed by latency
 * bucket objects and counts keyed by status code. Both maps are required and are kept as the very
 * instances passed in. Equality and hashing depend only on the two maps.
 */
package lib.tracing.trace.sampling;

import lib.tracing.trace.Status;

import java.util.Map;

final class PerSpanNameSummary extends SpanStore.Summary {
    private final Map<Object, Integer> numbersOfLatencySampledSpans;
    private final Map<Status.Code, Integer> numbersOfErrorSampledSpans;

    PerSpanNameSummary(Map<Object, Integer> numbersOfLatencySampledSpans, Map<Status.Code, Integer> numbersOfErrorSampledSpans) {
        // The latency map is checked first, so if both are null, the message names the latency
        // map.
        if (numbersOfLatencySampledSpans == null) {
            throw new NullPointerException("Null numbersOfLatencySampledSpans");
        } else {
            this.numbersOfLatencySampledSpans = numbersOfLatencySampledSpans;
            if (numbersOfErrorSampledSpans == null) {
                throw new NullPointerException("Null numbersOfErrorSampledSpans");
            } else {
                this.numbersOfErrorSampledSpans = numbersOfErrorSampledSpans;
            }
        }
    }

    @Override
    public Map<Object, Integer> getNumbersOfLatencySampledSpans() {
        return this.numbersOfLatencySampledSpans;
    }

    @Override
    public Map<Status.Code, Integer> getNumbersOfErrorSampledSpans() {
        return this.numbersOfErrorSampledSpans;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other instanceof SpanStore.Summary) {
            SpanStore.Summary summary = (SpanStore.Summary)other;
            return this.numbersOfLatencySampledSpans.equals(summary.getNumbersOfLatencySampledSpans()) && this.numbersOfErrorSampledSpans.equals(summary.getNumbersOfErrorSampledSpans());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the two map hashes with the prime 1000003: the latency hash is XORed with the
        // prime and multiplied by it, then the error hash is XORed in. For example, if both maps
        // are empty (hash 0), the result is 1000003 * 1000003 with int overflow.
        int result = (this.numbersOfLatencySampledSpans.hashCode() ^ 1000003) * 1000003;
        result ^= this.numbersOfErrorSampledSpans.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "PerSpanNameSummary{numbersOfLatencySampledSpans=" + this.numbersOfLatencySampledSpans + ", numbersOfErrorSampledSpans=" + this.numbersOfErrorSampledSpans + "}";
    }
}
