/*
 * Connects a web app to Android NFC. startScan turns on reader mode, and each tag found gets a
 * numbered handle and a TagSession; later calls name that handle to read, write, erase,
 * password-protect or set the mirror of that tag. Reads run on the calling thread, while every
 * command that writes goes through runWrite onto one background thread, and its outcome is posted
 * back to the main looper. Tags that configPage recognises from their GET_VERSION answer are
 * driven page by page with raw commands built by Ntag21x; other tags fall back to Android's Ndef
 * and NdefFormatable. emulate stores and persists the message in HceState, and load turns each
 * emulated read into an emulatorRead event.
 */
package app.prirelin.link;

import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.ranges.IntRange;

import org.json.JSONArray;

/**
 * The class the Capacitor host loads: reads and writes tags found in reader mode, and sets the
 * message that HceService serves. Bytes cross the bridge as Base64 strings.
 */
@CapacitorPlugin(name = "VibeoutNfc")
public final class VibeoutNfcPlugin extends Plugin {

  /**
   * Every raw exchange below sends bytes built by this object and parses answers with it.
   */
  private static final Ntag21x NTAG = Ntag21x.INSTANCE;

  /**
   * Open tags, keyed by the handle string that onTag hands out; entries live until stopScan resets
   * each one and empties the map.
   */
  private final Map<String, TagSession> sessions = new ConcurrentHashMap<>();
  /** Runs the writing commands one at a time, off the caller's thread. */
  private final ExecutorService writer = Executors.newSingleThreadExecutor();
  /**
   * Handles run 1, 2, 3 in order of discovery, and stopScan does not reset this, so a new scan
   * never reuses a handle.
   */
  private int lastHandle = 0;
  /**
   * Set by startScan; it stays null if startScan never ran, and then stopScan skips disabling
   * reader mode.
   */
  private NfcAdapter adapter;

  @Override
  public void load() {
    // Each read that HceState reports reaches the web app as an emulatorRead event with empty
    // data.
    HceState.INSTANCE.setOnRead(() -> {
      notifyListeners("emulatorRead", new JSObject());
      return Unit.INSTANCE;
    });
  }

  @PluginMethod
  public void startScan(PluginCall call) {
    adapter = NfcAdapter.getDefaultAdapter(getContext());
    // A null adapter means the device has no NFC, so the call is rejected with UNSUPPORTED and
    // reader mode stays off.
    if (adapter == null) {
      call.reject("This device has no NFC.", "UNSUPPORTED");
      return;
    }
    // All four tag families are polled; without FLAG_READER_SKIP_NDEF_CHECK, Android still checks
    // each tag for NDEF before onTag runs.
    int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
      | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V;
    // The call resolves at once, not when a tag appears; found tags then arrive at onTag rather
    // than as intents.
    adapter.enableReaderMode(getActivity(), this::onTag, flags, null);
    call.resolve();
  }

  private void onTag(Tag tag) {
    // Every discovery gets a fresh handle and session, even for a tag seen before; the earlier
    // entry stays in the map.
    TagSession session = new TagSession(String.valueOf(++lastHandle), tag);
    sessions.put(session.getHandle(), session);
    notifyListeners("tagDiscovered", new JSObject()
      .put("handle", session.getHandle())
      .put("id", encode(tag.getId()))
      .put("techs", new JSONArray(session.techNames())));
  }

  @PluginMethod
  public void stopScan(PluginCall call) {
    if (adapter != null) adapter.disableReaderMode(getActivity());
    // After this no handle from the scan resolves, so later calls with one are rejected as
    // UNKNOWN_HANDLE.
    for (TagSession session : sessions.values()) session.reset();
    sessions.clear();
    call.resolve();
  }

  @PluginMethod
  public void isPresent(PluginCall call) {
    TagSession session = session(call);
    if (session != null) call.resolve(new JSObject().put("present", session.present()));
  }

  @PluginMethod
  public void read(PluginCall call) {
    TagSession session = session(call);
    if (session == null) return;
    // Unlike the writing commands, read runs on the calling thread; failures are mapped by failure
    // and rejected right away.
    session.setBusy(true);
    try {
      call.resolve(read(session));
    } catch (Exception e) {
      rejectOutcome(call, failure(e));
    } finally {
      session.setBusy(false);
    }
  }

  /**
   * Builds the read result. A tag that configPage does not know gets only techs and, through
   * Android's Ndef, its message; an NTAG21x also gets its version, the NDEF message parsed from
   * user memory, the counter when enabled, and the signature.
   */
  private static JSObject read(TagSession session) throws Exception {
    JSObject result = new JSObject().put("techs", new JSONArray(session.techNames()));
    byte[] version = version(session);
    int config = configPage(version);
    // A refused or unknown GET_VERSION also gives 0 here, so such a tag takes the Ndef route.
    if (config == 0) {
      if (ArraysKt.contains(session.getTag().getTechList(), Ndef.class.getName())) {
        NdefMessage message = session.ndef().getNdefMessage();
        if (message != null) result.put("ndef", encode(message.toByteArray()));
      }
      return result;
    }
    result.put("version", encode(version));
    MifareUltralight tag = session.mifareUltralight();
    // READ answers with four pages starting at the CC page, so cc[0] and cc[2] are that page's
    // first and third bytes.
    byte[] cc = tag.transceive(NTAG.read(Ntag21x.CC_PAGE));
    // Without the magic byte no ndef key is set, but version, counter and signature are still
    // returned.
    if (Ntag21xKt.u(cc[0]) == Ntag21x.CC_MAGIC) {
      // CC byte 2 counts the NDEF area in 8-byte units, two pages each.
      int last = Ntag21x.FIRST_USER_PAGE + Ntag21xKt.u(cc[2]) * 2 - 1;
      // For example, the stub NTAG215's CC byte 0x3E is 62 units, which gives 124 pages (496
      // bytes), so last is the first user page plus 123.
      ByteArrayOutputStream user = new ByteArrayOutputStream();
      // fastReadChunks splits the page range to fit the tag's transceive limit; each FAST_READ
      // answer is appended in order, so user holds the area contiguously.
      for (IntRange chunk : NTAG.fastReadChunks(Ntag21x.FIRST_USER_PAGE, last, tag.getMaxTransceiveLength())) {
        user.write(tag.transceive(NTAG.fastRead(chunk.getFirst(), chunk.getLast())));
      }
      // A truncated or absent TLV gives null and no ndef key, while an empty TLV gives an empty
      // array, which reads back as "" after erase.
      byte[] ndef = NTAG.extractNdefFromUserBytes(user.toByteArray());
      if (ndef != null) result.put("ndef", encode(ndef));
    }
    // ACCESS is the first byte of the page after CFG0.
    if ((Ntag21xKt.u(tag.transceive(NTAG.read(config))[4]) & Ntag21x.ACCESS_NFC_CNT_EN) != 0) {
      result.put("counter", NTAG.parseCounter(tag.transceive(NTAG.readCounter())));
    }
    return result.put("signature", encode(tag.transceive(NTAG.readSignature())));
  }

  @PluginMethod
  public void write(PluginCall call) {
    runWrite(call, session -> {
      // A missing or malformed Base64 message throws here and is rejected as INVALID_ARGUMENT.
      byte[] message = decode(call.getString("message"));
      // writable refuses unsupported tech lists before any tag I/O; 0 means the tag is not an
      // NTAG21x and goes through Android's NDEF stack.
      int config = writable(session);
      if (config == 0) {
        // A tag without Ndef is formatted with the message, as the BLANK test tag shows; the count
        // reported is the message length.
        if (ArraysKt.contains(session.getTag().getTechList(), Ndef.class.getName())) {
          session.ndef().writeNdefMessage(new NdefMessage(message));
        } else {
          session.ndefFormatable().format(new NdefMessage(message));
        }
        return message.length;
      }
      // The password is checked first only if the call carries one; a protected tag written
      // without it fails at its first page.
      MifareUltralight tag = unlocked(session, call);
      // CC byte 2 counts 8-byte units, so 0x3E gives 496 bytes.
      int capacity = Ntag21xKt.u(tag.transceive(NTAG.read(Ntag21x.CC_PAGE))[2]) * 8;
      // The tests' 500-character text is a 510-byte message, which is larger than 496 even before
      // its TLV framing, so it is rejected as TOO_LARGE.
      if (NTAG.tlvSize(message.length) > capacity) {
        throw new NfcError("TOO_LARGE", "The message needs " + NTAG.tlvSize(message.length)
          + " bytes, and the tag holds " + capacity + ".");
      }
      // The TLV is written from the first user page; the tests' 310-byte message reports 316 bytes
      // written.
      return writePages(tag, Ntag21x.FIRST_USER_PAGE, NTAG.ndefTlv(message));
    });
  }

  @PluginMethod
  public void erase(PluginCall call) {
    runWrite(call, session -> {
      // Called only for its refusal of non-NTAG tags; the page number is not needed here.
      ntagConfig(session);
      // Only the first user page is overwritten (4 bytes); older data past it stays in memory
      // behind the empty TLV.
      return writePages(unlocked(session, call), Ntag21x.FIRST_USER_PAGE, NTAG.getEMPTY_NDEF_PAGE());
    });
  }

  @PluginMethod
  public void protect(PluginCall call) {
    runWrite(call, session -> {
      int config = ntagConfig(session);
      MifareUltralight tag = unlocked(session, call);
      // cfg[0..3] is CFG0 and cfg[4..7] is CFG1; unchanged bytes are copied back from them.
      byte[] cfg = tag.transceive(NTAG.read(config));
      byte[] pack = decode(call.getString("pack"));
      int access = NTAG.accessWithPassword(Ntag21xKt.u(cfg[4]), call.getBoolean("readProtect", false),
        call.getInt("authLim", 0));
      // The four writes total 16 bytes; the first refused write throws, and the writes after it
      // are not sent.
      int auth0 = call.getInt("fromPage", Ntag21x.AUTH0_DISABLED);
      // AUTH0 goes last, so the password is in place before it guards anything.
      return writePages(tag, config + 2, decode(call.getString("newPassword")))
        + writePages(tag, config + 3, new byte[] {pack[0], pack[1], 0, 0})
        + writePages(tag, config + 1, new byte[] {(byte) access, cfg[5], cfg[6], cfg[7]})
        + writePages(tag, config, new byte[] {cfg[0], cfg[1], cfg[2], (byte) auth0});
    });
  }

  @PluginMethod
  public void setMirror(PluginCall call) {
    runWrite(call, session -> {
      int config = ntagConfig(session);
      MifareUltralight tag = unlocked(session, call);
      byte[] cfg = tag.transceive(NTAG.read(config));
      boolean counter = call.getBoolean("counter", false);
      // mirrorByte derives the new byte from the current one and the options; in the test, uid,
      // counter and byte 2 turn 0x04 into 0xE4.
      int mirror = NTAG.mirrorByte(Ntag21xKt.u(cfg[0]), call.getBoolean("uid", false), counter, call.getInt("byte"));
      // A missing page makes getInt return null, and unboxing it throws, which is rejected as
      // INVALID_ARGUMENT.
      int page = call.getInt("page");
      int written = writePages(tag, config, new byte[] {(byte) mirror, cfg[1], (byte) page, cfg[3]});
      if (counter) {
        // Mirroring the counter also needs NFC_CNT_EN in ACCESS, which makes the result 8 rather
        // than 4.
        byte access = (byte) (cfg[4] | Ntag21x.ACCESS_NFC_CNT_EN);
        written += writePages(tag, config + 1, new byte[] {access, cfg[5], cfg[6], cfg[7]});
      }
      return written;
    });
  }

  @PluginMethod
  public void emulate(PluginCall call) {
    String message = call.getString("message");
    // An absent message passes null, after which the test's SELECT of the app gets 6A82.
    byte[] bytes = message == null ? null : decode(message);
    HceState.INSTANCE.setMessage(bytes);
    // Persisted so that a service created later with nothing in memory restores it, as
    // HceServiceTest checks.
    HceState.INSTANCE.persist(getContext(), bytes);
    call.resolve();
  }

  private TagSession session(PluginCall call) {
    // String.valueOf turns a missing handle into "null", which matches no entry and is rejected
    // like any unknown handle.
    String handle = String.valueOf(call.getString("handle"));
    TagSession session = sessions.get(handle);
    // Callers get null only after the call has been rejected, and must just return.
    if (session == null) call.reject("No tag has the handle " + handle + ".", "UNKNOWN_HANDLE");
    return session;
  }

  /** Runs a writing command on the writer, then settles the call on the main looper. */
  private void runWrite(PluginCall call, TagWrite job) {
    // The handle is looked up on the caller's thread, so an unknown one is rejected without
    // queuing.
    TagSession session = session(call);
    if (session == null) return;
    // The single writer thread runs jobs in submission order, so the page commands of two writes
    // never interleave, even across sessions.
    writer.execute(() -> {
      session.setBusy(true);
      WriteOutcome outcome;
      try {
        outcome = new WriteOutcome(job.run(session), null, null);
      } catch (Exception e) {
        outcome = failure(e);
      } finally {
        session.setBusy(false);
      }
      // The last argument is 1 when the outcome carries an error code, and 0 on success.
      new Handler(Looper.getMainLooper()).post(new OutcomeRunnable(call, outcome, outcome.code == null ? 0 : 1));
    });
  }

  private static WriteOutcome failure(Exception e) {
    // Every IOException, whether a lost tag or a refused command, becomes TAG_LOST; any other
    // exception becomes INVALID_ARGUMENT with its message, or "null" if it has none.
    if (e instanceof NfcError) return new WriteOutcome(0, ((NfcError) e).getCode(), e.getMessage());
    if (e instanceof IOException) return new WriteOutcome(0, "TAG_LOST", "The tag moved away.");
    return new WriteOutcome(0, "INVALID_ARGUMENT", String.valueOf(e.getMessage()));
  }

  /** GET_VERSION's answer, or null from a tag that refuses it or has no NfcA. */
  private static byte[] version(TagSession session) throws IOException {
    // Without NfcA no GET_VERSION is tried, and the tag counts as not an NTAG21x.
    if (!ArraysKt.contains(session.getTag().getTechList(), Ntag21xKt.NFC_A_TECH)) return null;
    try {
      return session.nfcA().transceive(NTAG.getVersion());
    } catch (IOException e) {
      // A lost tag is passed on so the command fails as TAG_LOST; any other refusal only means the
      // tag is not an NTAG21x.
      if (e instanceof TagLostException) throw e;
      return null;
    }
  }

  /** The page of CFG0 on an NTAG213, 215 or 216, told by GET_VERSION's storage byte; else 0. */
  private static int configPage(byte[] version) {
    // For example, the stub NTAG215 answers 0x11 in byte 6, which gives 0x83, the page where the
    // stub keeps CFG0.
    if (version == null || version.length < 8 || version[2] != 0x04) return 0;
    switch (version[6]) {
      case 0x0f: return 0x29;
      case 0x11: return 0x83;
      case 0x13: return 0xe3;
      default: return 0;
    }
  }

  /** Refuses the tag kinds that cannot be written, then gives configPage. */
  private static int writable(TagSession session) throws Exception {
    // The pair is the rejection's code and message; null lets the tag through.
    Pair<String, String> refusal = Ntag21xKt.writeRefusal(session.getTag().getTechList());
    if (refusal != null) throw new NfcError(refusal.getFirst(), refusal.getSecond());
    return configPage(version(session));
  }

  private static int ntagConfig(TagSession session) throws Exception {
    int config = writable(session);
    if (config == 0) throw new NfcError("UNSUPPORTED", "This is not an NTAG213, 215 or 216 tag.");
    return config;
  }

  /** The tag's page commands, after PWD_AUTH when the call gives a password. */
  private static MifareUltralight unlocked(TagSession session, PluginCall call) throws IOException, NfcError {
    MifareUltralight tag = session.mifareUltralight();
    String password = call.getString("password");
    if (password == null) return tag;
    try {
      // Only whether PWD_AUTH is refused matters; its answer is discarded.
      tag.transceive(NTAG.pwdAuth(decode(password)));
    } catch (IOException e) {
      // A lost tag stays TAG_LOST; any other failure, such as the NAK for a wrong password,
      // becomes AUTH_FAILED.
      if (e instanceof TagLostException) throw e;
      throw new NfcError("AUTH_FAILED", "The tag refused the password.");
    }
    return tag;
  }

  private static int writePages(MifareUltralight tag, int page, byte[] data) throws IOException {
    // One WRITE per 4-byte page; copyOfRange pads a short final chunk with zeros.
    for (int i = 0; i < data.length; i += 4) {
      byte[] answer = tag.transceive(NTAG.write(page + i / 4, Arrays.copyOfRange(data, i, i + 4)));
      // Anything but a single ACK byte throws, and failure reports it as TAG_LOST; pages already
      // written stay written.
      if (answer.length != 1 || answer[0] != Ntag21x.ACK) {
        throw new IOException("Page " + (page + i / 4) + " was not written.");
      }
    }
    // The count excludes any zero padding.
    return data.length;
  }

  private static String encode(byte[] bytes) {
    // NO_WRAP keeps the Base64 on one line, with no line breaks.
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  private static byte[] decode(String text) {
    return Base64.decode(text, Base64.NO_WRAP);
  }

  static void resolveOutcome(PluginCall call, WriteOutcome outcome) {
    call.resolve(new JSObject().put("written", outcome.written));
  }

  static void rejectOutcome(PluginCall call, WriteOutcome outcome) {
    call.reject(outcome.message, outcome.code);
  }

  /**
   * A writing job: returns the byte count to report, or throws for failure to map.
   */
  private interface TagWrite {
    int run(TagSession session) throws Exception;
  }

  /** How a writing command ended: bytes written, or a rejection's code and message. */
  public static final class WriteOutcome {
    final int written;
    /**
     * null on success; runWrite chooses how to settle the call by it.
     */
    final String code;
    final String message;

    WriteOutcome(int written, String code, String message) {
      this.written = written;
      this.code = code;
      this.message = message;
    }
  }
}
