/*
 * Builds raw command frames for NTAG21x tags and encodes or parses the bytes they hold. Command
 * methods return the opcode followed by its arguments, and bit helpers compute configuration
 * bytes. The TLV methods wrap an NDEF message for writing into user pages and find it again when
 * those pages are read back.
 */
package app.prirelin.link;

import java.util.ArrayList;
import java.util.List;

import kotlin.ranges.IntRange;
import kotlin.collections.ArraysKt;

public final class Ntag21x {

  public static final Ntag21x INSTANCE = new Ntag21x();

  private Ntag21x() {}

  public static final int READ = 0x30;
  public static final int FAST_READ = 0x3a;
  public static final int WRITE = 0xa2;
  public static final int GET_VERSION = 0x60;
  public static final int READ_CNT = 0x39;
  public static final int PWD_AUTH = 0x1b;
  public static final int READ_SIG = 0x3c;

  public static final int FIRST_USER_PAGE = 4;
  public static final int CC_PAGE = 3;
  public static final int CC_MAGIC = 0xe1;
  public static final int ACCESS_PROT = 0x80;
  public static final int ACCESS_AUTHLIM_MASK = 0x07;
  public static final int ACCESS_NFC_CNT_EN = 0x10;
  public static final int AUTH0_DISABLED = 0xff;

  public static final int ACK = 0x0a;

  public byte[] read(int page) {
    return bytes(READ, page);
  }

  public byte[] fastRead(int start, int end) {
    return bytes(FAST_READ, start, end);
  }

  /**
   * Rejects anything but four bytes, since one WRITE covers one page; the result is opcode, page,
   * then the data.
   */
  public byte[] write(int page, byte[] fourBytes) {
    if (fourBytes.length != 4) {
      throw new IllegalArgumentException("WRITE takes exactly 4 bytes, got " + fourBytes.length);
    }
    return ArraysKt.plus(bytes(WRITE, page), fourBytes);
  }

  public byte[] getVersion() {
    return bytes(GET_VERSION);
  }

  public byte[] readCounter() {
    return bytes(READ_CNT, 0x02);
  }

  public byte[] readSignature() {
    return bytes(READ_SIG, 0x00);
  }

  public byte[] pwdAuth(byte[] password) {
    if (password.length != 4) {
      throw new IllegalArgumentException("PWD_AUTH takes a 4-byte password, got " + password.length);
    }
    return ArraysKt.plus(bytes(PWD_AUTH), password);
  }

  /**
   * Three bytes, least significant first: 05 01 00 gives 0x000105 = 261.
   */
  public int parseCounter(byte[] bytes) {
    if (bytes.length < 3) {
      throw new IllegalArgumentException("READ_CNT answered " + bytes.length + " bytes");
    }
    return Ntag21xKt.u(bytes[0])
      | (Ntag21xKt.u(bytes[1]) << 8)
      | (Ntag21xKt.u(bytes[2]) << 16);
  }

  /**
   * Keeps the low four bits of current, puts mirrorByteIndex in bits 4-5 and the two flags in bits
   * 6-7. For example, current 0x05 with UID only and index 2 gives 0x40 | 0x20 | 0x05 = 0x65.
   */
  public int mirrorByte(int current, boolean uidMirror, boolean counterMirror, int mirrorByteIndex) {
    if (!(mirrorByteIndex >= 0 && mirrorByteIndex <= 3)) {
      throw new IllegalArgumentException("mirror byte is 0-3, got " + mirrorByteIndex);
    }
    int i = (uidMirror ? 1 : 0) | (counterMirror ? 2 : 0);
    return ((mirrorByteIndex << 4) | (i << 6) | (current & 0xf)) & 0xff;
  }

  /**
   * With prot, keeps bits 3-6, sets ACCESS_PROT and puts authLim in the low three bits, so access
   * 0x10 with limit 3 gives 0x93. Without prot, bit 7 is cleared instead.
   */
  public int accessWithPassword(int access, boolean prot, int authLim) {
    if (!(authLim >= 0 && authLim <= 7)) {
      throw new IllegalArgumentException("AUTHLIM is 0-7, got " + authLim);
    }
    int protectedMask = (prot ? (access & 0xf8) | ACCESS_PROT : access & 0x78);
    return (protectedMask | authLim) & 0xff;
  }

  /**
   * Four bytes that extractNdefFromUserBytes reads back as an empty message.
   */
  public byte[] getEMPTY_NDEF_PAGE() {
    return bytes(0x03, 0x00, 0xfe, 0x00);
  }

  /**
   * Each chunk holds (frameThreshold - 2) / 4 pages, at least one; threshold 64 over pages 4-40
   * gives 4-18, 19-33 and 34-40.
   */
  public List<IntRange> fastReadChunks(int first, int last, int frameThreshold) {
    if (last < first) {
      throw new IllegalArgumentException("last page before first");
    }
    int budget = Math.max(1, (frameThreshold - 2) / 4);
    List<IntRange> chunks = new ArrayList<>();
    for (int start = first; start <= last; start += budget) {
      int end = Math.min(last, start + budget - 1);
      chunks.add(new IntRange(start, end));
    }
    return chunks;
  }

  /**
   * Matches the unpadded length ndefTlv builds, terminator included: a 10-byte message gives 13.
   */
  public int tlvSize(int messageLength) {
    return 1 + (messageLength < 0xff ? 2 : 4) + messageLength;
  }

  public byte[] ndefTlv(byte[] encoded) {
    int n = encoded.length;
    if (n > 0xfffe) {
      throw new IllegalArgumentException("NDEF message too long: " + n + " bytes");
    }
    // Lengths below 0xff take one length byte, and longer ones take 0xff plus two big-endian
    // bytes, so 300 bytes gives 03 FF 01 2C.
    byte[] header = (n < 0xff) ? bytes(0x03, n) : bytes(0x03, 0xff, (n >> 8), (n & 0xff));
    byte[] tlv = ArraysKt.plus(ArraysKt.plus(header, encoded), bytes(0xfe));
    // Zero-padded to whole four-byte pages: a 10-byte message makes a 13-byte TLV, which is stored
    // as 16 bytes.
    int padded = Math.max(1, (tlv.length + 3) / 4) * 4;
    byte[] out = new byte[padded];
    System.arraycopy(tlv, 0, out, 0, tlv.length);
    return out;
  }

  /**
   * Walks the TLV list. 0x00 bytes are skipped, 0xfe ends the search with null, and other types
   * are skipped by their length. The first type 0x03 value is returned, while a truncated length
   * or value yields null.
   */
  public byte[] extractNdefFromUserBytes(byte[] userBytes) {
    int i = 0;
    while (i < userBytes.length) {
      int tlvType = Ntag21xKt.u(userBytes[i]);
      i += 1;
      switch (tlvType) {
        case 0x00:
          continue;
        case 0xfe:
          return null;
      }
      if (i >= userBytes.length) return null;
      int length = Ntag21xKt.u(userBytes[i]);
      int valueStart = i + 1;
      if (length == 0xff) {
        if (valueStart + 1 >= userBytes.length) return null;
        length = (Ntag21xKt.u(userBytes[valueStart]) << 8)
          | Ntag21xKt.u(userBytes[valueStart + 1]);
        valueStart += 2;
      }
      if (tlvType == 0x03) {
        if (length == 0) return new byte[0];
        if (valueStart + length > userBytes.length) return null;
        return ArraysKt.copyOfRange(userBytes, valueStart, valueStart + length);
      }
      i = valueStart + length;
    }
    return null;
  }

  private byte[] bytes(int... values) {
    byte[] result = new byte[values.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = (byte) values[i];
    }
    return result;
  }
}
