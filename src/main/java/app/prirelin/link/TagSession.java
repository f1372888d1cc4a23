/*
 * Owns the connection to one discovered Tag and keeps at most one TagTechnology connected at a
 * time. tech() and its typed wrappers reuse that connection while it is still connected and of the
 * requested class; otherwise they close it and connect the requested one. reset() closes the
 * connection and clears the Tag's connected-technology marker so another technology can connect
 * later. The synchronized methods serialize these steps, and the busy flag lets present() report a
 * tag in use without touching its connection.
 */
package app.prirelin.link;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class TagSession {

  public static final Companion Companion = new Companion();

  private final String handle;
  private final Tag tag;
  private TagTechnology open = null;
  private volatile boolean isBusy = false;

  public TagSession(String handle, Tag tag) {
    this.handle = handle;
    this.tag = tag;
  }

  public String getHandle() {
    return handle;
  }

  public Tag getTag() {
    return tag;
  }

  public boolean isBusy() {
    return isBusy;
  }

  public void setBusy(boolean busy) {
    isBusy = busy;
  }

  public NfcA nfcA() {
    return tech(NfcA.class, "NfcA", t -> NfcA.get((Tag) t));
  }

  public MifareUltralight mifareUltralight() {
    return tech(MifareUltralight.class, "MifareUltralight", t -> MifareUltralight.get((Tag) t));
  }

  public Ndef ndef() {
    return tech(Ndef.class, "Ndef", t -> Ndef.get((Tag) t));
  }

  public NdefFormatable ndefFormatable() {
    return tech(NdefFormatable.class, "NdefFormatable", t -> NdefFormatable.get((Tag) t));
  }

  /**
   * Short names, so android.nfc.tech.NfcA becomes NfcA.
   */
  public List<String> techNames() {
    String[] techList = tag.getTechList();
    List<String> listOut = new ArrayList<String>(techList.length);
    for (String it : techList) {
      int idx = it.lastIndexOf('.');
      listOut.add(idx == -1 ? it : it.substring(idx + 1));
    }
    return listOut;
  }

  public synchronized boolean present() {
    // While busy, the kept connection is left alone and the tag counts as present.
    if (isBusy) return true;
    // Closes any kept connection first, since Android lets only one technology of a tag be
    // connected at a time. The finally block closes the probe as well, so no connection survives
    // present().
    reset();
    // Probes the first technology the tag offers, in this order; if there is none, the tag is not
    // present.
    TagTechnology technology = NfcA.get(tag);
    if (technology == null) technology = NfcB.get(tag);
    if (technology == null) technology = NfcF.get(tag);
    if (technology == null) technology = NfcV.get(tag);
    if (technology == null) technology = IsoDep.get(tag);
    if (technology == null) technology = Ndef.get(tag);
    if (technology == null) return false;
    try {
      this.open = technology;
      technology.connect();
      return true;
    } catch (Throwable th) {
      return false;
    } finally {
      reset();
    }
  }

  public synchronized void reset() {
    TagTechnology taken = open;
    open = null;
    if (taken != null) {
      try {
        taken.close();
      } catch (Throwable th) {
        // suppressed
      }
      Companion.clearConnectedTechnologyFlag(tag);
    }
  }

  public synchronized <T extends TagTechnology> T tech(Class<T> type, String name, Function1 grab) {
    try {
      TagTechnology kept = open;
      if (kept != null && kept.isConnected() && type.isInstance(kept)) {
        return (T) kept;
      }
      if (kept != null) {
        reset();
      }
      TagTechnology opened = (TagTechnology) grab.invoke(tag);
      if (opened == null) {
        throw new NfcError("UNSUPPORTED", "This tag does not speak " + name + ".");
      }
      try {
        opened.connect();
      } catch (IllegalStateException ex) {
        Companion.clearConnectedTechnologyFlag(tag);
        try {
          opened.connect();
        } catch (Exception exception) {
          throw new NfcError("TAG_LOST", "The tag moved away.");
        }
      } catch (IOException ex) {
        throw new NfcError("TAG_LOST", "The tag moved away.");
      } catch (SecurityException ex) {
        throw new NfcError("TAG_LOST", "The tag moved away.");
      }
      this.open = opened;
      return (T) opened;
    } catch (Throwable thrown) {
      // Rethrows the NfcError unchanged, and any other failure too, without wrapping it.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows checked exceptions such as NfcError without declaring them.
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    throw (E) thrown;
  }

  public static final class Companion {

    private Companion() {}

    /**
     * Tries the Tag's private setTechnologyDisconnected method, then falls back to setting
     * mConnectedTechnology to -1. If both fail, nothing happens, and a later connect may still
     * fail.
     */
    public void clearConnectedTechnologyFlag(Tag tag) {
      try {
        Method method = tag.getClass().getDeclaredMethod("setTechnologyDisconnected", new Class[0]);
        method.setAccessible(true);
        method.invoke(tag, new Object[0]);
      } catch (Throwable th) {
        try {
          Field field = tag.getClass().getDeclaredField("mConnectedTechnology");
          field.setAccessible(true);
          field.setInt(tag, -1);
        } catch (Throwable th2) {
          // suppressed
        }
      }
    }
  }
}
