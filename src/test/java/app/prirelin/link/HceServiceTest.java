/*
 * Drives the card-emulation side with the APDUs a reader would send. The service is found from the
 * manifest as Android would find it, the message is set in HceState, and the answers are compared
 * as hex. The last test builds ApduHandler directly to check the status words for commands sent
 * out of order, malformed or out of range.
 */
package app.prirelin.link;

import static app.prirelin.link.HostExample.bytes;
import static app.prirelin.link.HostExample.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.nfc.cardemulation.HostApduService;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HceServiceTest {

  /**
   * The last two bytes of SELECT_CC and SELECT_NDEF are the file IDs they select.
   */
  static final String AID = "D2760000850101";
  static final String SELECT_APP = "00A4040007" + AID + "00";
  static final String SELECT_CC = "00A4000C02E103";
  static final String SELECT_NDEF = "00A4000C02E104";

  private final HostExample host = new HostExample();
  private int reads;

  private static List<String> send(HostApduService service, String... apdus) {
    List<String> answers = new ArrayList<>();
    for (String apdu : apdus) answers.add(hex(service.processCommandApdu(bytes(apdu), null)));
    return answers;
  }

  @Test
  public void readerReadsTheFilesOfTheServiceFromTheManifest() throws Exception {
    host.start();
    byte[] message = new byte[300];
    message[299] = 7;
    HceState.INSTANCE.setMessage(message);
    HceState.INSTANCE.setOnRead(() -> {
      reads++;
      return Unit.INSTANCE;
    });
    HostApduService service = host.hceService(AID);
    // The NDEF file is a 2-byte length, 012C for 300, followed by the message; reading 0xC8 bytes
    // (400 hex digits) and then from 0xC8 with Le 00 splits the 302-byte file in two.
    String file = "012C" + hex(message);
    assertEquals(List.of("9000", "9000", "000F2000FF00FF0406E104080000FF9000", "9000",
        file.substring(0, 400) + "9000", file.substring(400) + "9000", "6982"),
      send(service, SELECT_APP, SELECT_CC, "00B000000F", SELECT_NDEF, "00B00000C8", "00B000C800", "00D6000001FF"));
    // One count for the whole run of reads; the second session adds one more.
    assertEquals(1, reads);
    send(service, SELECT_APP, SELECT_NDEF, "00B0000002");
    assertEquals(2, reads);
  }

  @Test
  public void newServiceRestoresThePersistedMessageOnlyWhenNoneIsInMemory() throws Exception {
    host.start();
    HceState.INSTANCE.persist(host.activity, new byte[] {1, 2});
    // Memory is cleared after persisting, so the first service must restore {1, 2}; the second
    // finds {3} in memory and keeps it.
    HceState.INSTANCE.setMessage(null);
    host.hceService(AID);
    assertArrayEquals(new byte[] {1, 2}, HceState.INSTANCE.getMessage());
    HceState.INSTANCE.setMessage(new byte[] {3});
    host.hceService(AID);
    assertArrayEquals(new byte[] {3}, HceState.INSTANCE.getMessage());
  }

  @Test
  public void handlerRefusesOutOfOrderOrMalformedCommands() {
    byte[][] message = {{1, 2, 3}};
    // The message is read through the array, so setting it to null later takes effect.
    ApduHandler handler = new ApduHandler(() -> message[0], () -> Unit.INSTANCE);
    assertEquals("6A82", hex(handler.process(bytes(SELECT_CC))));
    // Lc says 7 bytes but the command carries only 4.
    assertEquals("6B00", hex(handler.process(bytes("00A4040007D2760000"))));
    handler.process(bytes(SELECT_APP));
    handler.process(bytes(SELECT_NDEF));
    // The file is 5 bytes (a 2-byte length plus 3), so offset 5 is still accepted and offset 6
    // gets 6B00.
    assertEquals("9000", hex(handler.process(bytes("00B0000500"))));
    assertEquals("6B00", hex(handler.process(bytes("00B0000600"))));
    message[0] = null;
    // With no message the file read gets 6985, and even SELECT_APP is refused.
    assertEquals("6985", hex(handler.process(bytes("00B0000000"))));
    assertEquals("6A82", hex(handler.process(bytes(SELECT_APP))));
  }
}
