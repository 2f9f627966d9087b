/*
 * A node of Buffer's circular, doubly linked segment list. It marks the readable window of its
 * array and carries the two flags that decide whether Buffer.write may still append to that array.
 */
package bytes;

/**
 * A piece of a buffer: the bytes data[pos..limit) in a circular, doubly linked list.
 */
final class Segment {

    final byte[] data;
    /**
     * The next byte to read.
     */
    int pos;
    /**
     * The first byte free to write.
     */
    int limit;
    /**
     * True when another segment or a byte string uses the same array.
     */
    boolean shared;
    /**
     * True when this segment owns the array and so may append to it.
     */
    boolean owner;
    Segment next;
    Segment prev;

    Segment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.shared = shared;
        this.owner = owner;
    }

    /**
     * Links segment after this one and returns it.
     */
    Segment append(Segment segment) {
        // The four link updates splice the segment between this one and its old next. In a
        // one-segment list next is this, so the new segment becomes both its next and its prev.
        segment.prev = this;
        segment.next = next;
        next.prev = segment;
        next = segment;
        return segment;
    }
}
