package mx.org.cydemex.gaceta.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Priority of a preview load. A higher reason (covers in view before memory pre-caching before
 * disk pre-caching) always wins; within one reason, a priority generated later outranks an
 * earlier one, so the covers that scrolled into view last load first.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {

    public enum LoadReason {
        IN_VIEW,
        MEMORY_PRE_CACHE,
        DISK_PRE_CACHE
    }

    /**
     * Shared by every generator, so sequence numbers also order priorities from different
     * generators of the same reason.
     */
    private static final AtomicLong _sequence = new AtomicLong();

    private final LoadReason _reason;
    private final long _sequenceNumber;

    PreviewLoadPriority(LoadReason reason, long sequenceNumber) {
        _reason = reason;
        _sequenceNumber = sequenceNumber;
    }

    /**
     * Ordered the way a priority queue serves them: a higher priority sorts first (is "less"),
     * so IN_VIEW comes before MEMORY_PRE_CACHE before DISK_PRE_CACHE, and within one reason the
     * newer priority comes first.
     */
    @Override
    public int compareTo(PreviewLoadPriority other) {
        if (_reason != other._reason) {
            // Ordinals run from 0 to 2, so the subtraction cannot overflow.
            return _reason.ordinal() - other._reason.ordinal();
        }
        // Arguments are swapped so the larger sequence number sorts first: #7 comes before #5.
        return Long.compare(other._sequenceNumber, _sequenceNumber);
    }

    /**
     * True when this priority should be served before the other one.
     */
    public boolean isHigherThan(PreviewLoadPriority other) {
        // A null other counts as lower, so any priority beats none.
        return other == null || compareTo(other) < 0;
    }

    @Override
    public String toString() {
        return _reason + "#" + _sequenceNumber;
    }

    /**
     * Hands out priorities for one load reason, each higher than the ones before it.
     */
    public static class PreviewLoadPriorityGenerator {
        private final LoadReason _reason;

        public PreviewLoadPriorityGenerator(LoadReason reason) {
            _reason = reason;
        }

        public PreviewLoadPriority next() {
            // incrementAndGet hands out unique, rising numbers across threads; the first is 1.
            return new PreviewLoadPriority(_reason, _sequence.incrementAndGet());
        }
    }
}
