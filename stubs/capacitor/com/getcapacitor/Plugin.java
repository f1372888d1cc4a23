// Stand-in for Capacitor's bridge (not on Maven Central): the base of a plugin, given its
// activity and event listener by the host that loads it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.function.BiConsumer;

public class Plugin {

  private Activity activity;
  private BiConsumer<String, JSObject> listener;

  public void attach(Activity activity, BiConsumer<String, JSObject> listener) {
    this.activity = activity;
    this.listener = listener;
  }

  public void load() {}

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }

  protected void notifyListeners(String eventName, JSObject data) {
    listener.accept(eventName, data);
  }
}
