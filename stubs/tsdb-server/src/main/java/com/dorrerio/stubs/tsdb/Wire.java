/*
 * Stand-in for the time-series database server of the tsdb client (com.dorrerio.tsdb): the
 * little-endian reader and writer of its messages. Written from the client's encoders and decoders.
 */
package com.dorrerio.stubs.tsdb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Readers and writers of the little-endian wire format. */
final class Wire {
  private Wire() {}

  /** Reads a request body. */
  static final class In {
    final ByteBuffer bb;

    In(byte[] frame) {
      bb = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
    }

    int u8() { return bb.get() & 0xFF; }
    short i16() { return bb.getShort(); }
    int u16() { return bb.getShort() & 0xFFFF; }
    int i32() { return bb.getInt(); }
    long i64() { return bb.getLong(); }
    double f64() { return bb.getDouble(); }
    void skip(int n) { bb.position(bb.position() + n); }
    int remaining() { return bb.remaining(); }

    byte[] bytes(int n) {
      byte[] b = new byte[n];
      bb.get(b);
      return b;
    }

    /** n bytes holding a string and its NUL. */
    String nul(int n) {
      byte[] b = bytes(n);
      int len = n;
      while (len > 0 && b[len - 1] == 0)
        len--;
      return new String(b, 0, len);
    }

    /** u8 length (with the NUL), then the string and its NUL. */
    String str8() { return nul(u8()); }

    /** u16 length (with the NUL), then the string and its NUL. */
    String str16() { return nul(u16()); }

    /** A string up to its NUL, or to the end. */
    String cstr() {
      int start = bb.position();
      while (bb.hasRemaining() && bb.get() != 0) {}
      int end = bb.position() - (bb.get(bb.position() - 1) == 0 ? 1 : 0);
      return new String(Arrays.copyOfRange(bb.array(), start, end));
    }
  }

  /** Builds a reply. */
  static final class Out {
    ByteBuffer bb = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);

    private Out room(int n) {
      if (bb.remaining() < n) {
        ByteBuffer bigger = ByteBuffer.allocate(Math.max(bb.capacity() * 2, bb.position() + n)).order(ByteOrder.LITTLE_ENDIAN);
        bb.flip();
        bigger.put(bb);
        bb = bigger;
      }
      return this;
    }

    Out u8(int v) { room(1).bb.put((byte) v); return this; }
    Out i16(int v) { room(2).bb.putShort((short) v); return this; }
    Out i32(int v) { room(4).bb.putInt(v); return this; }
    Out i64(long v) { room(8).bb.putLong(v); return this; }
    Out f64(double v) { room(8).bb.putDouble(v); return this; }
    Out bytes(byte[] b) { room(b.length).bb.put(b); return this; }
    Out pad(int n) { return bytes(new byte[n]); }

    /** u8 length and the bytes. */
    Out str8(String s) {
      byte[] b = (s == null ? "" : s).getBytes();
      return u8(Math.min(b.length, 255)).bytes(Arrays.copyOf(b, Math.min(b.length, 255)));
    }

    /** u16 length and the bytes. */
    Out str16(String s) {
      byte[] b = (s == null ? "" : s).getBytes();
      return i16(b.length).bytes(b);
    }

    byte[] toArray() { return Arrays.copyOf(bb.array(), bb.position()); }
  }
}
