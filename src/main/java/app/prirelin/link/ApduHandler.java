/*
 * Answers command APDUs as an emulated NDEF tag that can only be read. It serves a fixed
 * capability container and an NDEF file rebuilt on each read from whatever the ndef supplier
 * returns. process() dispatches on INS to select() or readBinary(). select() sets appSelected and
 * selectedFile, which readBinary() relies on, so a reader must select the AID, then a file, before
 * reading. deactivate() drops that selection between reader sessions.
 */
package app.prirelin.link;

import java.util.Arrays;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.ArraysKt;
import kotlin.Unit;

public final class ApduHandler {

  public static final Companion Companion = new Companion();

  /**
   * Returns the message to serve, or null; it is read on every AID select and NDEF read, so a
   * change applies to the next command.
   */
  private final Function0 ndef;
  private final Function0 onNdefRead;

  private boolean appSelected = false;
  private Integer selectedFile = null;
  /**
   * Set by the first NDEF-file read and cleared only by an AID select, not by deactivate().
   */
  private boolean readReported = false;

  public ApduHandler(Function0 ndef, Function0 onNdefRead) {
    this.ndef = ndef;
    this.onNdefRead = onNdefRead;
  }

  // Defaults onNdefRead to a no-op when bit 1 of mask is set.
  public ApduHandler(Function0 ndef, Function0 onNdefRead, int mask, DefaultConstructorMarker marker) {
    this(ndef, (mask & 2) != 0 ? () -> Unit.INSTANCE : onNdefRead);
  }

  public final void deactivate() {
    appSelected = false;
    selectedFile = null;
  }

  public final byte[] process(byte[] apdu) {
    if (apdu.length < 4) return INS_NOT_SUPPORTED;
    int ins = Ntag21xKt.u(apdu[1]);
    int p1 = Ntag21xKt.u(apdu[2]);
    int p2 = Ntag21xKt.u(apdu[3]);
    switch (ins) {
      case INS_SELECT:
        return select(apdu, p1);
      case INS_READ_BINARY:
        // P1 and P2 form a big-endian offset: P1 0x00, P2 0x0f reads from byte 15.
        return readBinary(apdu, (p1 << 8) | p2);
      case INS_UPDATE_BINARY:
        return SECURITY_NOT_SATISFIED;
      default:
        return INS_NOT_SUPPORTED;
    }
  }

  private byte[] select(byte[] apdu, int p1) {
    if (apdu.length < 5) return WRONG_P1P2;
    int lc = Ntag21xKt.u(apdu[4]);
    // Lc, the fifth byte, counts the data bytes; a shorter APDU is rejected rather than read past
    // its end.
    if (apdu.length < 5 + lc) return WRONG_P1P2;
    byte[] data = ArraysKt.copyOfRange(apdu, 5, 5 + lc);
    switch (p1) {
      case 4:
        // Only the fixed AID is accepted, and only while a message exists, so a null supplier
        // hides the application.
        if (Arrays.equals(data, AID) && this.ndef.invoke() != null) {
          appSelected = true;
          selectedFile = null;
          readReported = false;
          return OK;
        }
        return FILE_NOT_FOUND;
      case 0:
        // Needs a prior AID select and exactly two data bytes: E1 04 becomes 0xe104, which is
        // NDEF_FILE.
        if (appSelected && lc == 2) {
          int fileId = (Ntag21xKt.u(data[0]) << 8) | Ntag21xKt.u(data[1]);
          if (fileId == CC_FILE || fileId == NDEF_FILE) {
            selectedFile = fileId;
            return OK;
          }
          return FILE_NOT_FOUND;
        }
        return FILE_NOT_FOUND;
      default:
        return WRONG_P1P2;
    }
  }

  private byte[] readBinary(byte[] apdu, int offset) {
    byte[] file;
    if (selectedFile != null && selectedFile == CC_FILE) {
      file = CC;
    } else if (selectedFile != null && selectedFile == NDEF_FILE) {
      byte[] ndef = (byte[]) this.ndef.invoke();
      if (ndef == null) return CONDITIONS_NOT_SATISFIED;
      // The file is a two-byte big-endian length followed by the message, so 12 bytes of message
      // give a 14-byte file starting 00 0C.
      file = ArraysKt.plus(new byte[] {(byte) (ndef.length >> 8), (byte) (ndef.length & 0xff)}, ndef);
    } else {
      return CONDITIONS_NOT_SATISFIED;
    }
    if (offset > file.length) return WRONG_P1P2;
    // With five or more bytes the last byte is Le, and Le 0 or no Le means 256. For example, a
    // 14-byte file read at offset 2 with Le 0 returns min(12, 256) = 12 bytes.
    int expected = apdu.length >= 5 ? Ntag21xKt.u(apdu[apdu.length - 1]) : 0;
    if (expected == 0) expected = 256;
    int length = Math.min(file.length - offset, expected);
    if (length < 0) return WRONG_P1P2;
    byte[] slice = ArraysKt.copyOfRange(file, offset, offset + length);
    // The callback runs once per AID selection, on the first NDEF-file read, even one that returns
    // only the length prefix.
    if (selectedFile != null && selectedFile == NDEF_FILE && !readReported) {
      readReported = true;
      this.onNdefRead.invoke();
    }
    return ArraysKt.plus(slice, OK);
  }

  private static final byte[] AID = new byte[] {(byte) 0xd2, (byte) 0x76, (byte) 0x00, (byte) 0x00, (byte) 0x85, (byte) 0x01, (byte) 0x01};

  private static final byte[] OK = new byte[] {(byte) 0x90, (byte) 0x00};
  private static final byte[] FILE_NOT_FOUND = new byte[] {(byte) 0x6a, (byte) 0x82};
  private static final byte[] INS_NOT_SUPPORTED = new byte[] {(byte) 0x6d, (byte) 0x00};
  private static final byte[] WRONG_P1P2 = new byte[] {(byte) 0x6b, (byte) 0x00};
  private static final byte[] SECURITY_NOT_SATISFIED = new byte[] {(byte) 0x69, (byte) 0x82};
  private static final byte[] CONDITIONS_NOT_SATISFIED = new byte[] {(byte) 0x69, (byte) 0x85};

  private static final int INS_SELECT = 0xa4;
  private static final int INS_READ_BINARY = 0xb0;
  private static final int INS_UPDATE_BINARY = 0xd6;

  public static final int CC_FILE = 0xe103;
  public static final int NDEF_FILE = 0xe104;

  public static final int MAX_NDEF = 0x0800;

  /**
   * Bytes 11 and 12 carry MAX_NDEF in big-endian order.
   */
  private static final byte[] CC = new byte[] {0x00, 0x0f, 0x20, 0x00, (byte) 0xff, 0x00, (byte) 0xff, 0x04, 0x06, (byte) 0xe1,
      0x04, (byte) (MAX_NDEF >> 8), (byte) (MAX_NDEF & 0xff), 0x00, (byte) 0xff};

  /**
   * Each getter returns the shared array itself, so writing into it changes what the handler
   * sends.
   */
  public static final class Companion {

    private Companion() {}

    public final byte[] getAID() {
      return ApduHandler.AID;
    }

    public final byte[] getCC() {
      return ApduHandler.CC;
    }

    public final byte[] getCONDITIONS_NOT_SATISFIED() {
      return ApduHandler.CONDITIONS_NOT_SATISFIED;
    }

    public final byte[] getFILE_NOT_FOUND() {
      return ApduHandler.FILE_NOT_FOUND;
    }

    public final byte[] getINS_NOT_SUPPORTED() {
      return ApduHandler.INS_NOT_SUPPORTED;
    }

    public final byte[] getOK() {
      return ApduHandler.OK;
    }

    public final byte[] getSECURITY_NOT_SATISFIED() {
      return ApduHandler.SECURITY_NOT_SATISFIED;
    }

    public final byte[] getWRONG_P1P2() {
      return ApduHandler.WRONG_P1P2;
    }
  }
}
