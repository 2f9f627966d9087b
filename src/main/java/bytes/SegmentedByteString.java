/*
 * Presents the bytes held in a chain of buffer segments as one immutable byte string without
 * copying them. It keeps references to the segments' arrays plus a directory of where each one's
 * bytes lie. The constructor walks the buffer twice: first to count segments, then to fill both
 * arrays. Random access, range comparison and hashing locate bytes through the directory. Text,
 * digest, case and substring operations first flatten everything into a plain ByteString and
 * delegate to it.
 */
package bytes;

import java.util.Arrays;

/**
 * An immutable byte string composed of segmented byte arrays.
 */
final class SegmentedByteString extends ByteString {
    /**
     * Backing arrays of the source segments, in buffer order; only the range recorded in directory
     * for each array belongs to this string.
     */
    final transient byte[][] segments;
    /**
     * Two halves of segments.length entries each: the first holds cumulative end offsets, so its
     * last entry is the total size, and the second holds each segment's start position in its
     * array. For segments of 3 and 5 bytes starting at positions 2 and 0, it is [3, 8, 2, 0].
     */
    final transient int[] directory;

    SegmentedByteString(Buffer buffer, int byteCount) {
        super(null); // Arbitrary null input.

        // Fails unless byteCount lies between 0 and the buffer's size, so both walks below stay
        // within the chain.
        Util.checkOffsetAndCount(buffer.size, 0, byteCount);

        // Walk through the buffer to figure out how many segments we have.
        int segmentCount = 0;
        int count = 0;
        // Stops once enough bytes are counted, so trailing segments not needed for byteCount are
        // left out.
        for (Segment s = buffer.head; count < byteCount; s = s.next) {
            if (s.limit == s.pos) {
                throw new AssertionError("s.limit == s.pos"); // Empty segment for a non-empty ByteString.
            }
            count += s.limit - s.pos;
            segmentCount++;
        }

        // Walk through the buffer again to assign segments and build the directory.
        segments = new byte[segmentCount][];
        directory = new int[segmentCount * 2];
        int offset = 0, s = 0;
        for (Segment segment = buffer.head; offset < byteCount; segment = segment.next) {
            segments[s] = segment.data;
            offset += segment.limit - segment.pos;
            if (offset > byteCount) {
                offset = byteCount; // The last segment may hold more bytes than requested.
            }
            directory[s] = offset;
            // The end of the bytes in the array is implied by the difference between neighbouring
            // cumulative offsets, so only the start is stored.
            directory[s + segments.length] = segment.pos;
            // The data array is now referenced by this string as well, so the segment is flagged
            // as shared.
            segment.shared = true;
            s++;
        }
    }

    @Override
    public String utf8() {
        return asByteString().utf8();
    }

    @Override
    public String base64() {
        return asByteString().base64();
    }

    @Override
    public String hex() {
        return asByteString().hex();
    }

    @Override
    public ByteString toAsciiUppercase() {
        return asByteString().toAsciiUppercase();
    }

    @Override
    public ByteString toAsciiLowercase() {
        return asByteString().toAsciiLowercase();
    }

    @Override
    public ByteString digest() {
        return asByteString().digest();
    }

    @Override
    public ByteString substring(int beginIndex, int endIndex) {
        return asByteString().substring(beginIndex, endIndex);
    }

    @Override
    public byte getByte(int pos) {
        Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
        int segment = segmentIndex(pos);
        // Position in the string where this segment starts: the previous cumulative end, or 0 for
        // the first segment.
        int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
        int segmentPos = directory[segment + segments.length];
        return segments[segment][pos - segmentOffset + segmentPos];
    }

    /**
     * Returns the index of the segment that contains the byte at pos.
     */
    private int segmentIndex(int pos) {
        // Searches the cumulative ends for pos + 1, since a segment ending at e holds positions
        // below e. With ends [3, 8], pos 2 searches 3 and finds index 0; pos 3 searches 4, misses
        // with insertion point 1, and ~i yields segment 1.
        int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
        return i >= 0 ? i : ~i;
    }

    @Override
    public int size() {
        return directory[segments.length - 1]; // Length is recorded in the final directory element.
    }

    @Override
    public byte[] toByteArray() {
        byte[] result = new byte[directory[segments.length - 1]];
        for (int s = 0, pos = 0, length = segments.length; s < length; s++) {
            int segmentOffset = directory[segments.length + s];
            int nextSegmentOffset = directory[s];
            // Each segment contributes the bytes from its start position; the count is the next
            // cumulative offset minus the bytes already copied.
            System.arraycopy(segments[s], segmentOffset, result, pos, nextSegmentOffset - pos);
            pos = nextSegmentOffset;
        }
        return result;
    }

    @Override
    void copyTo(Buffer buffer) {
        for (int s = 0, pos = 0, length = segments.length; s < length; s++) {
            int segmentOffset = directory[segments.length + s];
            int nextSegmentOffset = directory[s];
            // Wraps the same array with the recorded start and a limit of start plus this
            // segment's length, so the bytes are shared rather than copied.
            Segment segment = new Segment(
                    segments[s], segmentOffset, segmentOffset + nextSegmentOffset - pos, true, false);
            if (buffer.head == null) {
                // An empty buffer gets a circular list of one segment that links to itself;
                // otherwise the new segment goes after the tail, head.prev.
                buffer.head = segment.prev = segment.next = segment;
            } else {
                buffer.head.prev.append(segment);
            }
            pos = nextSegmentOffset;
        }
        buffer.size += size();
    }

    @Override
    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        // Out-of-range requests compare as unequal instead of throwing.
        if (offset < 0 || offset > size() - byteCount) {
            return false;
        }
        int s = segmentIndex(offset);
        while (byteCount > 0) {
            int segmentOffset = s == 0 ? 0 : directory[s - 1];
            // The expression reduces to directory[s] - offset, the bytes left in this segment from
            // offset, capped at what remains to compare. With ends [3, 8], offset 1 and byteCount
            // 5, the first pass scans 2 bytes and the second pass scans 3.
            int scanBytes = Math.min(byteCount, (directory[s] - segmentOffset) + segmentOffset - offset);
            int segmentPos = (offset - segmentOffset) + directory[segments.length + s];
            if (!other.rangeEquals(otherOffset, segments[s], segmentPos, scanBytes)) {
                return false;
            }
            offset += scanBytes;
            otherOffset += scanBytes;
            byteCount -= scanBytes;
            // After the first pass, offset equals the next segment's start, so later passes scan
            // from the beginning of their segment.
            s++;
        }
        return true;
    }

    @Override public boolean rangeEquals(
            int offset, byte[] other, int otherOffset, int byteCount) {
        if (offset < 0 || offset > size() - byteCount
                || otherOffset < 0 || otherOffset > other.length - byteCount) {
            return false;
        }
        int s = segmentIndex(offset);
        while (byteCount > 0) {
            int segmentOffset = s == 0 ? 0 : directory[s - 1];
            int scanBytes = Math.min(byteCount, (directory[s] - segmentOffset) + segmentOffset - offset);
            int segmentPos = (offset - segmentOffset) + directory[segments.length + s];
            if (!Util.arrayRangeEquals(segments[s], segmentPos, other, otherOffset, scanBytes)) {
                return false;
            }
            offset += scanBytes;
            otherOffset += scanBytes;
            byteCount -= scanBytes;
            s++;
        }
        return true;
    }

    /**
     * Copies all bytes into a flat array on every call, so each delegating method above pays that
     * cost each time it runs.
     */
    private ByteString asByteString() {
        return new ByteString(toByteArray());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ByteString) {
            ByteString that = (ByteString) o;
            // Matches any ByteString with the same size and bytes, whatever its internal layout.
            return that.size() == size() && rangeEquals(0, that, 0, size());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A cached 0 means not yet computed, so a hash that is truly 0 is recomputed on each call.
        int result = hash;
        if (result != 0) return result;
        result = 1;
        for (int s = 0, pos = 0, segmentCount = segments.length; s < segmentCount; s++) {
            byte[] segment = segments[s];
            int segmentOffset = directory[segmentCount + s];
            int nextSegmentOffset = directory[s];
            int segmentPos = segmentOffset;
            int segmentLimit = nextSegmentOffset - pos + segmentOffset;
            while (segmentPos < segmentLimit) {
                // Uses the same 31-based polynomial seeded with 1 that Arrays.hashCode uses for a
                // byte array, applied across the segments in order.
                result = 31 * result + segment[segmentPos];
                segmentPos++;
            }
            pos = nextSegmentOffset;
        }
        return hash = result;
    }

    @Override
    public String toString() {
        return asByteString().toString();
    }
}
