/*
 * Checked exception that carries a short machine-readable code, such as TAG_LOST, beside its
 * message.
 */
package app.prirelin.link;

public final class NfcError extends Exception {

  private final String code;

  public NfcError(String code, String message) {
    super(message);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
