/*
 * Process-wide holder of the message the emulated tag serves and of an optional callback for its
 * first read. Both fields are volatile, so values set on one thread are seen by the service on
 * another. persist() stores the message, or its absence, in private SharedPreferences as Base64,
 * and restore() reloads it only when none is in memory.
 */
package app.prirelin.link;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import kotlin.jvm.functions.Function0;

public final class HceState {

  public static final HceState INSTANCE = new HceState();

  private HceState() {}

  private static final String PREFS = "hce_state";
  private static final String KEY_BYTES = "bytes";
  private static final String KEY_ENABLED = "enabled";

  private volatile byte[] message = null;
  private volatile Function0 onRead = null;

  public byte[] getMessage() {
    return message;
  }

  public void setMessage(byte[] message) {
    this.message = message;
  }

  public Function0 getOnRead() {
    return onRead;
  }

  public void setOnRead(Function0 onRead) {
    this.onRead = onRead;
  }

  public void restore(Context context) {
    // A message already set in memory wins over the stored one.
    if (this.message != null) return;
    try {
      SharedPreferences prefs =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      if (prefs.getBoolean(KEY_ENABLED, false)) {
        String encoded = prefs.getString(KEY_BYTES, null);
        if (encoded != null) {
          this.message = Base64.decode(encoded, Base64.NO_WRAP);
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * Writes storage only, in the background via apply(); setMessage() must also be called for the
   * running service to change.
   */
  public void persist(Context context, byte[] bytes) {
    SharedPreferences.Editor edit =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    if (bytes == null) {
      edit.putBoolean(KEY_ENABLED, false).remove(KEY_BYTES);
    } else {
      edit
        .putBoolean(KEY_ENABLED, true)
        .putString(KEY_BYTES, Base64.encodeToString(bytes, Base64.NO_WRAP));
    }
    edit.apply();
  }
}
