package mobi.valterex.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * A pool of reusable byte arrays meant to reduce the number of allocations performed.
 */
public class ByteArrayPool {
    /** Maximum total size of the pool in bytes. Larger buffers are not pooled. */
    private final int sizeLimit;

    /** List of buffers ordered from least to most recently used. */
    private List<byte[]> lruBuffers = new LinkedList<>();

    /**
     * List of buffers ordered from smallest to largest capacity. Used for efficiency
     * of getting a buffer of at least the requested size.
     */
    private List<byte[]> sortedBuffers = new ArrayList<>(64);

    /**
     * Total size of the pool in bytes.
     */
    private int currentSize = 0;

    /**
     * The size is in bytes and caps both the pool total and any single buffer that can be accepted
     * back.
     */
    public ByteArrayPool(int size) {
        sizeLimit = size;
    }

    /**
     * Returns a pooled buffer of length of at least len or a newly allocated one.
     *
     * @param len the minimum length that should be used.
     * @return a buffer of length of at least len.
     */
    public synchronized byte[] obtain(int len) {
        byte[] buffer;
        // The search walks upward from the smallest buffer, so the first match is the smallest one
        // that fits. For example, buffers of 4, 16 and 64 with a request for 10 return the 16.
        for (int i = 0; i < sortedBuffers.size(); i++) {
            buffer = sortedBuffers.get(i);
            if (buffer.length >= len) {
                currentSize -= buffer.length;
                sortedBuffers.remove(i);
                lruBuffers.remove(buffer);
                return buffer;
            }
        }
        // The new array is not counted against the pool until it is recycled.
        return new byte[len];
    }

    /**
     * Returns a buffer to the buffer pool for use.
     */
    public synchronized void recycle(byte[] buffer) {
        if (buffer != null && buffer.length <= sizeLimit) {
            lruBuffers.add(buffer);
            // The list stays sorted by length. When equal lengths exist, binarySearch returns a
            // non-negative index, and the buffer is inserted there.
            int pos = Collections.binarySearch(sortedBuffers, buffer, sizeComparator);
            if (pos < 0) {
                // This turns the (-(insertion point) - 1) result back into the insertion point.
                pos = -pos - 1;
            }
            sortedBuffers.add(pos, buffer);
            currentSize += buffer.length;
            trimToSize();
        }
    }

    /**
     * Removes least recently used buffers until the pool fits its size limit.
     */
    private synchronized void trimToSize() {
        while (currentSize > sizeLimit) {
            // Eviction goes oldest first and may remove the buffer that was just added. For
            // example, with a limit of 100, holding 80 and recycling 40 evicts the 80.
            byte[] buffer = lruBuffers.remove(0);
            sortedBuffers.remove(buffer);
            currentSize -= buffer.length;
        }
    }

    /**
     * Compares two byte arrays by their lengths.
     */
    protected static final Comparator<byte[]> sizeComparator = new Comparator<byte[]>() {
        public int compare(byte[] b1, byte[] b2) {
            // Subtraction cannot overflow here because array lengths are never negative.
            return b1.length - b2.length;
        }
    };
}
