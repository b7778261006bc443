package co.renvarel.cdap.api.common;

import com.google.common.base.Charsets;
import com.google.common.primitives.Longs;
import com.google.common.primitives.UnsignedBytes;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stand-in for the host platform's byte utilities: conversions and the unsigned byte order.
 */
public final class Bytes {
  public static final int SIZEOF_LONG = 8;
  public static final Comparator<byte[]> BYTES_COMPARATOR = new ByteArrayComparator();

  private Bytes() {
  }

  /**
   * Orders byte arrays lexicographically, each byte taken as unsigned.
   */
  public static class ByteArrayComparator implements Comparator<byte[]> {
    @Override
    public int compare(byte[] left, byte[] right) {
      return compareTo(left, right);
    }
  }

  public static int compareTo(byte[] left, byte[] right) {
    return UnsignedBytes.lexicographicalComparator().compare(left, right);
  }

  public static boolean equals(byte[] left, byte[] right) {
    return Arrays.equals(left, right);
  }

  public static byte[] toBytes(String s) {
    return s.getBytes(Charsets.UTF_8);
  }

  public static byte[] toBytes(long value) {
    return Longs.toByteArray(value);
  }

  /**
   * Copies the bytes from the buffer's position to its limit, leaving the position unchanged.
   */
  public static byte[] toBytes(ByteBuffer buffer) {
    byte[] result = new byte[buffer.remaining()];
    buffer.duplicate().get(result);
    return result;
  }

  /**
   * Reads a big-endian long from the first eight bytes.
   */
  public static long toLong(byte[] bytes) {
    return Longs.fromByteArray(bytes);
  }

  public static String toString(byte[] bytes) {
    return new String(bytes, Charsets.UTF_8);
  }

  /**
   * Printable ASCII stays as it is; every other byte is written as \xHH.
   */
  public static String toStringBinary(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      if (b >= ' ' && b < 127 && b != '\\') {
        sb.append((char) b);
      } else {
        sb.append(String.format("\\x%02X", b & 0xff));
      }
    }
    return sb.toString();
  }
}
