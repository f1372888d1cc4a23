/*
 * Android host card emulation service that passes each command APDU to one ApduHandler and returns
 * its reply. The handler fetches the message and the read callback from the HceState singleton at
 * call time. onCreate() reloads a persisted message before any command arrives, and
 * onDeactivated() clears the handler's selection.
 */
package app.prirelin.link;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class HceService extends HostApduService {

  private final ApduHandler handler = new ApduHandler(
    () -> currentMessage(),
    () -> invokeOnRead()
  );

  @Override
  public void onCreate() {
    super.onCreate();
    HceState.INSTANCE.restore(getApplicationContext());
  }

  @Override
  public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
    return this.handler.process(apdu);
  }

  @Override
  public void onDeactivated(int reason) {
    this.handler.deactivate();
  }

  private static byte[] currentMessage() {
    return HceState.INSTANCE.getMessage();
  }

  private static Unit invokeOnRead() {
    Function0 onRead = HceState.INSTANCE.getOnRead();
    if (onRead != null) onRead.invoke();
    return Unit.INSTANCE;
  }
}
