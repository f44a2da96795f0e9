/*
 * Immutable 128-bit trace id stored as two longs. It orders ids by the high half, then the low
 * half, and writes them as 32 hex characters, high half first. INVALID is the all-zero id.
 */
package trace;

public final class TraceId implements Comparable {

    public static final TraceId INVALID = new TraceId(0, 0);

    private final long high;
    private final long low;

    private TraceId(long high, long low) {
        this.high = high;
        this.low = low;
    }

    /**
     * Compares both halves as signed longs, so an id whose high half has the top bit set sorts
     * before one whose high half is 0.
     */
    public int compareWith(TraceId other) {
        if (this.high == other.high) {
            if (this.low == other.low) {
                return 0;
            } else {
                return this.low < other.low ? -1 : 1;
            }
        } else {
            return this.high < other.high ? -1 : 1;
        }
    }

    public String toHexString() {
        // 32 characters: 16 for each long, filled by writeHex.
        char[] chars = new char[32];
        this.writeHex(chars, 0);
        return new String(chars);
    }

    public void writeHex(char[] dest, int offset) {
        HexEncoding.encodeLong(this.high, dest, offset);
        HexEncoding.encodeLong(this.low, dest, offset + 16);
    }

    @Override
    public int compareTo(Object other) {
        return this.compareWith((TraceId) other);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof TraceId)) {
            return false;
        } else {
            TraceId traceId = (TraceId) other;
            return this.high == traceId.high && this.low == traceId.low;
        }
    }

    @Override
    public int hashCode() {
        // Each half is folded to an int by XORing its upper and lower 32 bits, then combined in
        // the usual 31-based way. For example, high 0 and low 1 gives 31 * 31 + 1 = 962.
        int result = 31 + (int)(this.high ^ this.high >>> 32);
        result = 31 * result + (int)(this.low ^ this.low >>> 32);
        return result;
    }

    @Override
    public String toString() {
        return "TraceId{traceId=" + this.toHexString() + "}";
    }
}
