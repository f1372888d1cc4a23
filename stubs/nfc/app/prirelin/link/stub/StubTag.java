// Stand-in for an NFC tag in the field, a device these machines lack. As "NTAG215" it keeps an
// NTAG215's 135 pages in memory and answers its commands as the datasheet has them; as "NDEF",
// "BLANK" or "MIFARE_CLASSIC" it lists those tech lists and keeps an NDEF message. remove() takes
// it out of the field.
package app.prirelin.link.stub;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.os.IBinder;

import java.security.MessageDigest;
import java.util.Arrays;

public final class StubTag implements INfcTag {

  // Android's tech codes: NfcA, Ndef, NdefFormatable, MifareClassic, MifareUltralight.
  private static final int NFC_A = 1, NDEF = 6, NDEF_FORMATABLE = 7, MIFARE_CLASSIC = 8, MIFARE_ULTRALIGHT = 9;
  private static final int PAGES = 135, CFG0 = 0x83, CFG1 = 0x84, PWD = 0x85, PACK = 0x86;
  private static final byte[] UID = {0x04, 0x5a, 0x13, 0x7c, 0x21, 0x66, (byte) 0x80};

  public final byte[] memory = new byte[PAGES * 4];
  private final boolean ntag;
  private final Tag tag;
  private NdefMessage message;
  private boolean ndef;
  private boolean present = true;
  private boolean authenticated;
  private boolean counted;
  private int counter;

  /** A tag of the given kind holding the given NDEF message, or none. */
  public StubTag(String kind, byte[] content) throws Exception {
    ntag = kind.equals("NTAG215");
    ndef = kind.equals("NDEF");
    int[] techs = ntag ? new int[] {NFC_A, MIFARE_ULTRALIGHT}
      : ndef ? new int[] {NFC_A, NDEF}
      : kind.equals("BLANK") ? new int[] {NFC_A, NDEF_FORMATABLE}
      : new int[] {NFC_A, MIFARE_CLASSIC};
    Bundle[] extras = new Bundle[techs.length];
    for (int i = 0; i < techs.length; i++) extras[i] = new Bundle();
    extras[0].putShort("sak", (short) (ntag ? 0x00 : 0x08));
    extras[0].putByteArray("atqa", new byte[] {0x44, 0x00});
    if (ntag) {
      System.arraycopy(UID, 0, memory, 0, 3);
      System.arraycopy(UID, 3, memory, 4, 4);
      put(3, 0xe1, 0x10, 0x3e, 0x00);
      put(4, 0x03, 0x00, 0xfe, 0x00);
      put(CFG0, 0x04, 0x00, 0x00, 0xff);
      put(CFG1, 0x00, 0x05, 0x00, 0x00);
      put(PWD, 0xff, 0xff, 0xff, 0xff);
      if (content != null) {
        int n = content.length;
        byte[] header = n < 0xff ? new byte[] {0x03, (byte) n} : new byte[] {0x03, (byte) 0xff, (byte) (n >> 8), (byte) n};
        System.arraycopy(header, 0, memory, 16, header.length);
        System.arraycopy(content, 0, memory, 16 + header.length, n);
        memory[16 + header.length + n] = (byte) 0xfe;
      }
    } else if (content != null) {
      message = new NdefMessage(content);
    }
    if (ndef) {
      extras[1].putInt("ndefmaxlength", 868);
      extras[1].putInt("ndefcardstate", 2);
      extras[1].putInt("ndeftype", 2);
      extras[1].putParcelable("ndefmsg", message);
    }
    tag = new Tag(UID, techs, extras, 1, 1L, this);
  }

  public Tag tag() {
    return tag;
  }

  public void remove() {
    present = false;
  }

  private void put(int page, int... bytes) {
    for (int i = 0; i < 4; i++) memory[page * 4 + i] = (byte) bytes[i];
  }

  private boolean guarded(int page, boolean reading) {
    int auth0 = memory[CFG0 * 4 + 3] & 0xff;
    boolean prot = (memory[CFG1 * 4] & 0x80) != 0;
    return !authenticated && page >= auth0 && (prot || !reading);
  }

  /** Pages from start on, rolling over past the last; PWD and PACK read as zeros. */
  private byte[] readPages(int start, int count) {
    byte[] out = new byte[count * 4];
    for (int i = 0; i < count; i++) {
      int page = (start + i) % PAGES;
      if (guarded(page, true)) return null;
      if (page < PWD) System.arraycopy(memory, page * 4, out, i * 4, 4);
    }
    boolean counting = (memory[CFG1 * 4] & 0x10) != 0;
    if (counting && !counted) counter++;
    counted |= counting;
    return out;
  }

  private byte[] answer(byte[] command) throws Exception {
    int page = command.length > 1 ? command[1] & 0xff : 0;
    switch (command[0] & 0xff) {
      case 0x60: return new byte[] {0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x11, 0x03};
      case 0x30: return page < PAGES ? readPages(page, 4) : null;
      case 0x3a: {
        int end = command[2] & 0xff;
        return page <= end && end < PAGES ? readPages(page, end - page + 1) : null;
      }
      case 0xa2:
        if (page < 2 || page >= PAGES || guarded(page, false) || command.length != 6) return null;
        // WRITE here copies all four bytes into any page from 2 on, whereas a real NTAG215 only
        // ORs bits into the lock bytes and the OTP capability container and honours set lock bits.
        System.arraycopy(command, 2, memory, page * 4, 4);
        return new byte[] {0x0a};
      case 0x39:
        if ((memory[CFG1 * 4] & 0x10) == 0) return null;
        return new byte[] {(byte) counter, (byte) (counter >> 8), (byte) (counter >> 16)};
      // READ_SIG here gives a SHA-256 digest of the UID, 32 bytes like the real signature, but not
      // an ECC signature that could be verified.
      case 0x3c: return MessageDigest.getInstance("SHA-256").digest(UID);
      case 0x1b:
        // AUTHLIM is never counted here, unlike an NTAG21x, which blocks password access for good
        // after that many failed attempts.
        authenticated = Arrays.equals(Arrays.copyOfRange(command, 1, 5), Arrays.copyOfRange(memory, PWD * 4, PWD * 4 + 4));
        return authenticated ? Arrays.copyOfRange(memory, PACK * 4, PACK * 4 + 2) : null;
      default: return null;
    }
  }

  @Override
  public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
    if (!present) return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
    byte[] response = null;
    try {
      if (ntag) response = answer(data);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    // A NAK reaches the app as a failed transceive.
    return new TransceiveResult(response == null ? TransceiveResult.RESULT_FAILURE : TransceiveResult.RESULT_SUCCESS, response);
  }

  @Override
  public int connect(int handle, int technology) {
    return present ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_CONNECT;
  }

  @Override
  public int reconnect(int handle) {
    return connect(handle, 0);
  }

  @Override
  public boolean isPresent(int handle) {
    return present;
  }

  @Override
  public boolean isNdef(int handle) {
    return ndef;
  }

  @Override
  public NdefMessage ndefRead(int handle) {
    return present ? message : null;
  }

  @Override
  public int ndefWrite(int handle, NdefMessage msg) {
    if (!present || msg.getByteArrayLength() > 868) return ErrorCodes.ERROR_IO;
    message = msg;
    return ErrorCodes.SUCCESS;
  }

  @Override
  public int formatNdef(int handle, byte[] key) {
    ndef = present;
    return present ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_IO;
  }

  @Override
  public int getMaxTransceiveLength(int technology) {
    return 253;
  }

  @Override
  public boolean isTagUpToDate(long cookie) {
    return true;
  }

  @Override
  public int[] getTechList(int handle) {
    return tag.getTechCodeList();
  }

  @Override
  public int ndefMakeReadOnly(int handle) {
    return ErrorCodes.ERROR_NOT_SUPPORTED;
  }

  @Override
  public boolean ndefIsWritable(int handle) {
    return ndef;
  }

  @Override
  public boolean canMakeReadOnly(int ndefType) {
    return false;
  }

  @Override
  public Tag rediscover(int handle) {
    return tag;
  }

  @Override
  public int setTimeout(int technology, int timeout) {
    return ErrorCodes.SUCCESS;
  }

  @Override
  public int getTimeout(int technology) {
    return 0;
  }

  @Override
  public void resetTimeouts() {}

  @Override
  public boolean getExtendedLengthApdusSupported() {
    return false;
  }

  @Override
  public IBinder asBinder() {
    return null;
  }
}
