/*
 * Holds bytes in a circular list of fixed-size segments reached through head, whose prev is the
 * tail. write copies each source array into the tail for as long as the tail may take more bytes,
 * then links fresh segments, and adds every copied byte to size. snapshot passes this buffer and a
 * count to a SegmentedByteString, so the segments are read in place.
 */
package bytes;

/**
 * Bytes kept in a list of segments.
 */
public final class Buffer {

    static final int SEGMENT_SIZE = 8192;

    Segment head;
    long size;

    /**
     * Appends source, filling the last segment where it may be written to, then new ones.
     */
    public Buffer write(byte[] source) {
        int offset = 0;
        while (offset < source.length) {
            Segment tail = head == null ? null : head.prev;
            // A new segment is needed when the list is empty or when the tail is not owned, is
            // shared or is full. For example, 10000 bytes written into an empty buffer fill one
            // segment with 8192 bytes and a second with 1808.
            if (tail == null || !tail.owner || tail.shared || tail.limit == SEGMENT_SIZE) {
                Segment segment = new Segment(new byte[SEGMENT_SIZE], 0, 0, false, true);
                if (head == null) {
                    // The first segment links to itself both ways, so head.prev is always the
                    // tail.
                    head = segment.next = segment.prev = segment;
                } else {
                    head.prev.append(segment);
                }
                tail = segment;
            }
            int count = Math.min(source.length - offset, SEGMENT_SIZE - tail.limit);
            System.arraycopy(source, offset, tail.data, tail.limit, count);
            tail.limit += count;
            offset += count;
            size += count;
        }
        return this;
    }

    /**
     * The first byteCount bytes, sharing this buffer's segments rather than copying them.
     */
    public ByteString snapshot(int byteCount) {
        // Zero bytes give a plain empty byte string, not a segmented one.
        if (byteCount == 0) {
            return new ByteString(new byte[0]);
        }
        return new SegmentedByteString(this, byteCount);
    }
}
