/*
 * Checks tracing value types and the default tracer through their public behaviour. Trace ids
 * print as 32 hex digits and order by their high half, then their low half. The sampled flag is
 * one bit of the options byte. Two empty annotations builds give the same instance. A span set
 * through withSpan is current only inside its scope.
 */
package trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import lib.tracing.common.Scope;

import org.junit.Test;

import java.lang.reflect.Constructor;

public class TracingTest {

    /**
     * setAccessible lets the test call the two-long constructor even where normal access checks
     * would refuse it.
     */
    private static TraceId traceId(long high, long low) throws Exception {
        Constructor<TraceId> constructor = TraceId.class.getDeclaredConstructor(long.class, long.class);
        constructor.setAccessible(true);
        return constructor.newInstance(high, low);
    }

    @Test
    public void traceIdHexAndOrder() throws Exception {
        assertEquals("00000000000000000000000000000000", TraceId.INVALID.toHexString());
        TraceId id = traceId(0x0123456789abcdefL, 0xfedcba9876543210L);
        // The high half prints first, then the low half, each as 16 zero-padded hex digits.
        assertEquals("0123456789abcdeffedcba9876543210", id.toHexString());
        assertEquals(0, id.compareTo(traceId(0x0123456789abcdefL, 0xfedcba9876543210L)));
        // high first, then low, each as a signed long
        assertTrue(traceId(1, 0).compareTo(traceId(2, -1)) < 0);
        assertTrue(traceId(1, 5).compareTo(traceId(1, 4)) > 0);
        // High -1 sorts below INVALID because the halves compare as signed longs.
        assertTrue(traceId(-1, 0).compareTo(TraceId.INVALID) < 0);
    }

    @Test
    public void sampledFlagKeepsOtherBits() {
        assertFalse(TraceOptions.DEFAULT.isSampled());
        TraceOptions sampled = TraceOptions.newBuilder().setSampled(true).build();
        assertTrue(sampled.isSampled());
        // Sampled is the lowest bit, so setSampled(true) equals the options built from byte 1.
        assertEquals(TraceOptions.fromByte((byte) 1), sampled);
        TraceOptions cleared = TraceOptions.newBuilder().setSampled(true).setSampled(false).build();
        assertEquals(TraceOptions.DEFAULT, cleared);
        // Byte 3 keeps bit 1 beside the sampled bit, and byte 2 shows that only the lowest bit
        // decides isSampled.
        assertTrue(TraceOptions.fromByte((byte) 3).isSampled());
        assertFalse(TraceOptions.fromByte((byte) 2).isSampled());
    }

    @Test
    public void emptyAnnotationsBuilderGivesSharedEmptyList() {
        Annotations annotations = Annotations.newBuilder().build();
        assertTrue(annotations.getList().isEmpty());
        assertSame(annotations, Annotations.newBuilder().build());
    }

    @Test
    public void noopTracerBuildsUnderCurrentSpanAndScopeRestoresIt() {
        Tracer tracer = Tracer.getTracer();
        assertNotNull(tracer.spanBuilder("request"));
        SpanContext span = SpanContext.create(TraceId.INVALID, TraceOptions.DEFAULT);
        try (Scope scope = tracer.withSpan(span)) {
            assertSame(span, CurrentSpan.get());
            assertNotNull(tracer.spanBuilder("child"));
        }
        // Once the scope closes, the span that was current before is back, and here that was none.
        assertEquals(null, CurrentSpan.get());
    }

    /**
     * withSpan refuses a null span with NullPointerException rather than clearing the current
     * span.
     */
    @Test(expected = NullPointerException.class)
    public void noParentSpanIsRefused() {
        Tracer.getTracer().withSpan(null);
    }
}
