/*
 * Immutable wrapper for one byte of trace flags, in which only bit 0 (the sampled flag) is read.
 * Instances come from fromByte or the builder, and other bits are kept as given. DEFAULT has all
 * bits clear, so it is not sampled.
 */
package trace;

import java.util.Arrays;

public final class TraceOptions {
    public static final TraceOptions DEFAULT = fromByte((byte)0);
    private final byte options;

    private TraceOptions(byte options) {
        this.options = options;
    }

    public static TraceOptions.Builder newBuilder() {
        return new TraceOptions.Builder((byte)0);
    }

    public static TraceOptions fromByte(byte options) {
        return new TraceOptions(options);
    }

    /**
     * True if any bit of the mask is set in the stored byte.
     */
    private boolean hasOption(int mask) {
        return (mask & this.options) != 0;
    }

    public boolean isSampled() {
        return this.hasOption(1);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof TraceOptions)) {
            return false;
        } else {
            TraceOptions traceOptions = (TraceOptions)other;
            return this.options == traceOptions.options;
        }
    }

    @Override
    public int hashCode() {
        // Hashes a one-element byte array so the hash depends only on the flag byte, matching
        // equals.
        return Arrays.hashCode(new byte[]{this.options});
    }

    @Override
    public String toString() {
        return "TraceOptions{sampled=" + this.isSampled() + "}";
    }

    public static final class Builder {
        private byte options;

        private Builder(byte options) {
            this.options = options;
        }

        public TraceOptions.Builder setSampled(boolean sampled) {
            // -2 is every bit but bit 0, so clearing keeps the other flags: options 0x03 with
            // sampled false becomes 0x02, and 0x02 with sampled true becomes 0x03.
            this.options = (byte)(sampled ? this.options | 1 : this.options & -2);
            return this;
        }

        public TraceOptions build() {
            return TraceOptions.fromByte(this.options);
        }
    }
}
