/*
 * Bundles a PluginCall, a write outcome and a selector so that delivering the outcome can be
 * passed around as a Runnable; run() hands the call and outcome to VibeoutNfcPlugin.
 */
package app.prirelin.link;

import com.getcapacitor.PluginCall;

public final class OutcomeRunnable implements Runnable {
  public final int which;
  public final PluginCall target;
  public final VibeoutNfcPlugin.WriteOutcome outcome;

  public OutcomeRunnable(PluginCall target, VibeoutNfcPlugin.WriteOutcome outcome, int which) {
      this.which = which;
      this.target = target;
      this.outcome = outcome;
  }

  @Override
  public final void run() {
      // 0 runs resolveOutcome; every other value runs rejectOutcome, both with target and outcome.
      switch (this.which) {
          case 0:
              VibeoutNfcPlugin.resolveOutcome(this.target, this.outcome);
              break;
          default:
              VibeoutNfcPlugin.rejectOutcome(this.target, this.outcome);
              break;
      }
  }
}
