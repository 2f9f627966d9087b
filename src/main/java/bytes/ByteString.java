/*
 * An immutable byte string over a single array, with UTF-8, hex, Base64 and SHA-256 views, ASCII
 * case mapping, range comparison and a cached hash. Every method that returns a new byte string
 * copies first, so a result never shares this array. equals and rangeEquals call the array
 * overload on the other object, so a subclass with different storage answers with its own
 * comparison.
 */
package bytes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * An immutable sequence of bytes held in one array.
 */
public class ByteString {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    final byte[] data;
    /**
     * Zero until hashCode has computed it.
     */
    transient int hash;

    /**
     * The array is stored without a copy, so any later change to it shows in this byte string.
     */
    ByteString(byte[] data) {
        this.data = data;
    }

    public String utf8() {
        return new String(data, StandardCharsets.UTF_8);
    }

    public String base64() {
        return Base64.getEncoder().encodeToString(data);
    }

    public String hex() {
        char[] result = new char[data.length * 2];
        int c = 0;
        for (byte b : data) {
            // The shift sign-extends a negative byte, so the mask keeps only the high nibble. For
            // example, byte 0xAB is -85: -85 >> 4 is -6, and & 0xf gives 10, which is 'a'. The low
            // nibble is 11, which is 'b'.
            result[c++] = HEX_DIGITS[(b >> 4) & 0xf];
            result[c++] = HEX_DIGITS[b & 0xf];
        }
        return new String(result);
    }

    public ByteString toAsciiUppercase() {
        // The shift is 'A' - 'a' = -32, so 'q' (113) becomes 'Q' (81).
        return mapAscii('a', 'z', 'A' - 'a');
    }

    public ByteString toAsciiLowercase() {
        return mapAscii('A', 'Z', 'a' - 'A');
    }

    private ByteString mapAscii(char from, char to, int shift) {
        byte[] result = data.clone();
        for (int i = 0; i < result.length; i++) {
            // Only bytes in the given ASCII range change. The bytes of multi-byte UTF-8 sequences
            // are negative as signed bytes, so they never match.
            if (result[i] >= from && result[i] <= to) {
                result[i] = (byte) (result[i] + shift);
            }
        }
        return new ByteString(result);
    }

    /**
     * The SHA-256 digest of these bytes.
     */
    public ByteString digest() {
        try {
            return new ByteString(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }

    public ByteString substring(int beginIndex, int endIndex) {
        // Bounds are half-open. substring(2, 5) of 6 bytes copies bytes 2, 3 and 4, and equal
        // bounds give an empty string.
        if (beginIndex < 0 || endIndex > data.length || endIndex < beginIndex) {
            throw new IllegalArgumentException(
                    "beginIndex=" + beginIndex + " endIndex=" + endIndex + " size=" + data.length);
        }
        return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
    }

    public byte getByte(int pos) {
        return data[pos];
    }

    public int size() {
        return data.length;
    }

    public byte[] toByteArray() {
        return data.clone();
    }

    /**
     * Appends these bytes to buffer.
     */
    void copyTo(Buffer buffer) {
        buffer.write(data);
    }

    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        // The roles swap, so the other string compares against this array with its own storage,
        // and otherOffset becomes its first argument.
        return other.rangeEquals(otherOffset, data, offset, byteCount);
    }

    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        // The bounds are written as offset <= length - byteCount so that offset + byteCount is
        // never computed. An out-of-range offset gives false instead of throwing.
        return offset >= 0 && offset <= data.length - byteCount
                && otherOffset >= 0 && otherOffset <= other.length - byteCount
                && Util.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ByteString) {
            ByteString that = (ByteString) o;
            // Sizes are compared first, so the whole-array rangeEquals never runs past the end of
            // a shorter string.
            return that.size() == data.length && that.rangeEquals(0, data, 0, data.length);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = hash;
        // A real hash of 0 looks uncomputed, so an array with that hash is hashed again on every
        // call.
        return result != 0 ? result : (hash = Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        return "[size=" + data.length + " hex=" + hex() + "]";
    }
}
