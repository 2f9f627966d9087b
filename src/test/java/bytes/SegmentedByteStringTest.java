/*
 * Checks that a snapshot spanning several Buffer segments reads exactly like a plain ByteString
 * over the same bytes. Every reading method is compared in both directions and across the first
 * segment boundary. The tests also cover copyTo into another buffer and the exception for an index
 * past the end.
 */
package bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class SegmentedByteStringTest {

    private static byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        // Letters cycling from a to z keep every byte printable ASCII, so each reading has content
        // to compare, and neighbouring bytes always differ.
        for (int i = 0; i < count; i++) bytes[i] = (byte) ('a' + i % 26);
        return bytes;
    }

    /** A snapshot and the plain byte string of the same bytes agree on every reading. */
    private static void assertSame(byte[] expected, ByteString snapshot) {
        ByteString plain = new ByteString(expected);
        assertTrue(snapshot instanceof SegmentedByteString);
        assertEquals(plain, snapshot);
        assertEquals(snapshot, plain);
        assertEquals(plain.hashCode(), snapshot.hashCode());
        // The hash must equal Arrays.hashCode itself, not just the plain string's hash, so both
        // types hash the bytes the same way.
        assertEquals(Arrays.hashCode(expected), snapshot.hashCode());
        assertEquals(expected.length, snapshot.size());
        assertArrayEquals(expected, snapshot.toByteArray());
        assertEquals(plain.hex(), snapshot.hex());
        assertEquals(plain.utf8(), snapshot.utf8());
        assertEquals(plain.base64(), snapshot.base64());
        assertEquals(plain.digest(), snapshot.digest());
        assertEquals(plain.toAsciiUppercase(), snapshot.toAsciiUppercase());
        assertEquals(plain.toString(), snapshot.toString());
        // Index SEGMENT_SIZE is the first byte of the second segment, so these reads and ranges
        // straddle the boundary between two segments.
        int edge = Buffer.SEGMENT_SIZE;
        if (expected.length > edge) {
            assertEquals(expected[edge - 1], snapshot.getByte(edge - 1));
            assertEquals(expected[edge], snapshot.getByte(edge));
            assertEquals(plain.substring(edge - 3, edge + 3), snapshot.substring(edge - 3, edge + 3));
            assertTrue(snapshot.rangeEquals(edge - 5, plain, edge - 5, 10));
            assertTrue(plain.rangeEquals(edge - 5, snapshot, edge - 5, 10));
            // A range shifted by one must fail, because with cycling letters every byte in it then
            // differs.
            assertFalse(snapshot.rangeEquals(edge - 5, plain, edge - 4, 10));
            assertTrue(snapshot.rangeEquals(edge - 5, expected, edge - 5, 10));
        }
    }

    @Test
    public void snapshotAcrossSegmentsReadsAsThePlainBytes() {
        // Two full segments plus 100 bytes take three segments, the last one holding 100 bytes.
        byte[] data = bytes(Buffer.SEGMENT_SIZE * 2 + 100);
        Buffer buffer = new Buffer().write(data);
        assertSame(data, buffer.snapshot(data.length));

        // Cut inside the last segment.
        int cut = Buffer.SEGMENT_SIZE + 50;
        // 8242 bytes take all of the first segment and 50 bytes of the second, so this snapshot
        // ends in the middle of a segment.
        assertSame(Arrays.copyOf(data, cut), buffer.snapshot(cut));
        // A string one byte shorter must not compare equal, so size is part of equality.
        assertFalse(buffer.snapshot(cut).equals(new ByteString(Arrays.copyOf(data, cut - 1))));
    }

    @Test
    public void copyToAppendsTheSameBytes() {
        byte[] data = bytes(Buffer.SEGMENT_SIZE + 10);
        Buffer buffer = new Buffer().write(data);
        ByteString snapshot = buffer.snapshot(data.length);
        // other already holds one byte in an owned tail with free space, so copyTo fills that
        // segment before adding new ones, for 8203 bytes in all.
        Buffer other = new Buffer().write(new byte[] {'x'});
        snapshot.copyTo(other);
        assertEquals(data.length + 1, other.size);
        byte[] expected = new byte[data.length + 1];
        expected[0] = 'x';
        System.arraycopy(data, 0, expected, 1, data.length);
        assertEquals(new ByteString(expected), other.snapshot((int) other.size));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void getBytePastTheEndThrows() {
        // Index 10 of a 10-byte snapshot is one past the end.
        new Buffer().write(bytes(10)).snapshot(10).getByte(10);
    }
}
