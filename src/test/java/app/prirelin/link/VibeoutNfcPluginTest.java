/*
 * Exercises the plugin end to end through HostExample: each test starts a scan, taps a StubTag of
 * some kind, makes calls by name with JSON options, and checks results, rejection codes and
 * sometimes the stub's raw memory. ok asserts there was no rejection and returns the result;
 * refused returns the code. The NTAG215 tests depend on the stub's layout, with CFG0 at page 0x83
 * and CFG1 at 0x84, so byte offsets are page times four.
 */
package app.prirelin.link;

import static app.prirelin.link.HceServiceTest.AID;
import static app.prirelin.link.HceServiceTest.SELECT_APP;
import static app.prirelin.link.HceServiceTest.SELECT_NDEF;
import static app.prirelin.link.HostExample.bytes;
import static app.prirelin.link.HostExample.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.cardemulation.HostApduService;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VibeoutNfcPluginTest {

  /**
   * The first tag always gets handle 1 because each test starts a fresh plugin; tests close the
   * brace or add options.
   */
  private static final String TAG = "{handle:'1'";
  private final HostExample host = new HostExample();

  @Before
  public void scan() throws Exception {
    host.start();
    ok("startScan", "{}");
  }

  private JSObject ok(String name, String options) throws Exception {
    PluginCall call = host.call(name, options);
    // The error message becomes the assertion text, so a failure shows why the call was rejected.
    assertNull(call.getErrorMessage(), call.getErrorCode());
    return call.getResult();
  }

  private String refused(String name, String options) throws Exception {
    return host.call(name, options).getErrorCode();
  }

  private static String text(int length) {
    // The message is the length plus 7 bytes while the payload fits in 255, and plus 10 beyond
    // that; 300 characters give 310 bytes.
    return Base64.getEncoder().encodeToString(
      new NdefMessage(NdefRecord.createTextRecord("en", "x".repeat(length))).toByteArray());
  }

  private String tap(String kind, String message) throws Exception {
    host.tap(kind, message == null ? null : Base64.getDecoder().decode(message));
    return message;
  }

  @Test
  public void readsAnNtag215OverSeveralFastReads() throws Exception {
    String message = tap("NTAG215", text(300));
    assertEquals("tagDiscovered {\"handle\":\"1\",\"id\":\"BFoTfCFmgA==\",\"techs\":[\"NfcA\",\"MifareUltralight\"]}",
      host.events.get(0));
    JSObject read = ok("read", TAG + "}");
    assertEquals(message, read.getString("ndef"));
    assertEquals("AAQEAgEAEQM=", read.getString("version"));
    // 44 Base64 characters are the 32 bytes the stub's READ_SIG gives.
    assertEquals(44, read.getString("signature").length());
    assertFalse(read.has("counter"));
    // Turning on NFC_CNT_EN in the stub's CFG1 makes the next read count once, at its first page
    // read, so READ_CNT gives 1.
    host.tag.memory[0x84 * 4] = 0x10;
    assertEquals(1, ok("read", TAG + "}").getInt("counter"));
  }

  @Test
  public void readsAndWritesOtherTagsThroughNdef() throws Exception {
    // This kind goes through Android's Ndef, so read returns the message but no version.
    tap("NDEF", text(5));
    String message = text(20);
    assertEquals(text(5), ok("read", TAG + "}").getString("ndef"));
    ok("write", TAG + ", message:'" + message + "'}");
    JSObject read = ok("read", TAG + "}");
    assertEquals(message, read.getString("ndef"));
    assertFalse(read.has("version"));
    // BLANK lists only NdefFormatable, so write formats it; handles 2 and 3 come from the new
    // session each tap creates.
    tap("BLANK", null);
    ok("write", "{handle:'2', message:'" + message + "'}");
    tap("MIFARE_CLASSIC", null);
    // The tech list is refused before any tag I/O.
    assertEquals("UNSUPPORTED", refused("write", "{handle:'3', message:'" + message + "'}"));
  }

  @Test
  public void presenceEndsWhenTheTagLeaves() throws Exception {
    tap("NTAG215", null);
    assertEquals(true, ok("isPresent", TAG + "}").getBoolean("present"));
    // isPresent resolves false rather than rejecting once the tag is gone.
    host.tag.remove();
    assertEquals(false, ok("isPresent", TAG + "}").getBoolean("present"));
  }

  @Test
  public void emulatesAMessageUntilEmulationEnds() throws Exception {
    ok("emulate", "{message:'AQID'}");
    HostApduService service = host.hceService(AID);
    assertEquals("9000", hex(service.processCommandApdu(bytes(SELECT_APP), null)));
    service.processCommandApdu(bytes(SELECT_NDEF), null);
    // The file read is the 2-byte length 0003, then the three message bytes, then 9000.
    assertEquals("00030102039000", hex(service.processCommandApdu(bytes("00B0000000"), null)));
    assertEquals(List.of("emulatorRead {}"), host.events);
    ok("emulate", "{}");
    assertEquals("6A82", hex(service.processCommandApdu(bytes(SELECT_APP), null)));
  }

  @Test
  public void readRejectsUnknownHandlesAndTagsThatFailMidway() throws Exception {
    assertEquals("UNKNOWN_HANDLE", refused("read", TAG + "}"));
    tap("NTAG215", null);
    // AUTH0 0x10 and PROT in CFG1 guard reads from page 0x10, so the read fails in the user-memory
    // FAST_READ after GET_VERSION and the CC read have succeeded.
    host.tag.memory[0x83 * 4 + 3] = 0x10;
    host.tag.memory[0x84 * 4] = (byte) 0x80;
    assertEquals("TAG_LOST", refused("read", TAG + "}"));
  }

  @Test
  public void extractsNdefFromUserBytes() {
    Ntag21x ntag = Ntag21x.INSTANCE;
    // NULL TLVs and a 1-byte TLV of type 01 are skipped before the NDEF TLV; a terminator first
    // gives null, FF 012C reads 300 bytes, and a length past the data gives null.
    assertArrayEquals(new byte[] {7}, ntag.extractNdefFromUserBytes(bytes("0000010199030107FE")));
    assertNull(ntag.extractNdefFromUserBytes(bytes("FE030107")));
    assertEquals(300, ntag.extractNdefFromUserBytes(bytes("03FF012C" + "00".repeat(300))).length);
    assertNull(ntag.extractNdefFromUserBytes(bytes("03050102")));
  }

  @Test
  public void writesEraseAndReadBackAnNtag215() throws Exception {
    tap("NTAG215", null);
    String message = text(300);
    // The 310-byte message takes 316 bytes; erase writes one page, and the 510-byte message
    // exceeds the stub's 496.
    assertEquals(316, ok("write", TAG + ", message:'" + message + "'}").getInt("written"));
    assertEquals(message, ok("read", TAG + "}").getString("ndef"));
    assertEquals(4, ok("erase", TAG + "}").getInt("written"));
    assertEquals("", ok("read", TAG + "}").getString("ndef"));
    assertEquals("TOO_LARGE", refused("write", TAG + ", message:'" + text(500) + "'}"));
  }

  @Test
  public void protectedTagsTakeWritesOnlyWithThePassword() throws Exception {
    tap("NTAG215", null);
    String write = TAG + ", message:'AQID'";
    // fromPage 4 guards every user page. The stub then NAKs a write without a password, which
    // reaches the plugin as an IOException and is reported as TAG_LOST; a wrong password fails at
    // PWD_AUTH instead.
    ok("protect", TAG + ", newPassword:'EjRWeA==', pack:'q80=', fromPage:4}");
    assertEquals("TAG_LOST", refused("write", write + "}"));
    assertEquals("AUTH_FAILED", refused("write", write + ", password:'AAAAAA=='}"));
    ok("write", write + ", password:'EjRWeA=='}");
  }

  @Test
  public void setMirrorWritesMirrorAndTurnsOnTheCounter() throws Exception {
    tap("NTAG215", null);
    assertEquals(8, ok("setMirror", TAG + ", uid:true, counter:true, page:20, byte:2}").getInt("written"));
    // CFG0 becomes E4 00 14 FF, with the mirror byte, page 20 and AUTH0 kept; CFG1 starts with 10,
    // the counter enable.
    assertEquals("E40014FF10050000", hex(Arrays.copyOfRange(host.tag.memory, 0x83 * 4, 0x85 * 4)));
    assertEquals(1, ok("read", TAG + "}").getInt("counter"));
  }

  @Test
  public void refusalsComeInOrder() {
    // Only the first code is checked, so the order inside writeRefusal decides which code a tag
    // with several techs gets.
    String[][] techs = {
      {Ntag21xKt.NFC_A_TECH, Ntag21xKt.ISO_DEP_TECH, Ntag21xKt.MIFARE_CLASSIC_TECH},
      {Ntag21xKt.NFC_V_TECH, Ntag21xKt.ISO_DEP_TECH}, {Ntag21xKt.NFC_V_TECH}, {Ntag21xKt.NFC_F_TECH}};
    String[] codes = {"UNSUPPORTED", "UNSUPPORTED_TYPE4", "UNSUPPORTED_TYPE5", "UNSUPPORTED"};
    for (int i = 0; i < codes.length; i++) assertEquals(codes[i], Ntag21xKt.writeRefusal(techs[i]).getFirst());
    assertNull(Ntag21xKt.writeRefusal(new String[] {Ntag21xKt.NFC_A_TECH, Ntag21xKt.NFC_B_TECH}));
  }
}
