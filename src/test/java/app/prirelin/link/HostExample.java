/*
 * Runs the plugin under Robolectric in place of a device and of Capacitor: start grants NFC and
 * attaches the plugin to an activity, and call dispatches by reflection and polls until the
 * PluginCall settles. tap feeds a StubTag through the shadow NfcAdapter, and hceService locates
 * the emulation service from manifest metadata. The other two test classes reuse these along with
 * the hex helpers; play adds only the JSON script.
 */
package app.prirelin.link;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.HostApduService;
import android.os.Looper;

import app.prirelin.link.stub.StubTag;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The host's part: gives the device NFC, starts an activity, loads the plugin as Capacitor's bridge
 * would, and plays a JSON file of steps (-Dcalls=FILE, HostExample.json beside this file when
 * absent): {"call": NAME, "options": {...}}, {"tap": KIND, "message": BASE64}, {"remove": true},
 * {"reader": [HEX APDU, ...]}. Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

  /**
   * Each event as "name data"; play prints and clears them after every step.
   */
  final List<String> events = new ArrayList<>();
  Activity activity;
  VibeoutNfcPlugin plugin;
  /**
   * The last tapped tag, so tests can change its memory or remove it.
   */
  StubTag tag;

  void start() {
    // Both the shadow adapter and the package manager report NFC, so that getDefaultAdapter gives
    // an adapter for startScan and tap.
    ShadowNfcAdapter.setNfcHardwareExists(true);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .setSystemFeature(PackageManager.FEATURE_NFC, true);
    activity = Robolectric.setupActivity(Activity.class);
    plugin = new VibeoutNfcPlugin();
    // The listener records each event; load then installs the emulatorRead hook.
    plugin.attach(activity, (event, data) -> events.add(event + " " + data));
    plugin.load();
  }

  /** Dispatches a call by method name as the bridge does, and waits until it settles. */
  PluginCall call(String name, String options) throws Exception {
    // Only public methods marked @PluginMethod are callable; anything else throws
    // NoSuchMethodException.
    Method method = plugin.getClass().getMethod(name, PluginCall.class);
    if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(name);
    PluginCall call = new PluginCall(new JSObject(options));
    method.invoke(plugin, call);
    // Writes settle on the writer thread and then the main looper, so this sleeps and runs posted
    // tasks up to 500 times, about 5 seconds, then returns the call however it stands; reads
    // settle before the loop starts.
    for (int i = 0; i < 500 && call.getResult() == null && call.getErrorCode() == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return call;
  }

  void tap(String kind, byte[] message) throws Exception {
    tag = new StubTag(kind, message);
    // The shadow adapter delivers the Tag to the reader-mode callback that startScan installed;
    // the tests see tagDiscovered right after this returns.
    shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag.tag());
  }

  /** Finds the HCE service as Android does: bound with BIND_NFC_SERVICE, listing the AID. */
  HostApduService hceService(String aid) throws Exception {
    PackageManager pm = activity.getPackageManager();
    Intent intent = new Intent(HostApduService.SERVICE_INTERFACE);
    for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
      // Services without this permission are skipped.
      if (!"android.permission.BIND_NFC_SERVICE".equals(info.serviceInfo.permission)) continue;
      XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, HostApduService.SERVICE_META_DATA);
      while (xml.next() != XmlResourceParser.END_DOCUMENT) {
        // Only the first attribute of each aid-filter is compared, ignoring case; null means no
        // service lists the AID.
        if ("aid-filter".equals(xml.getName()) && aid.equalsIgnoreCase(xml.getAttributeValue(0))) {
          Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
          // Each call builds and creates a fresh service instance.
          return (HostApduService) Robolectric.buildService(type).create().get();
        }
      }
    }
    return null;
  }

  static byte[] bytes(String hex) {
    byte[] out = new byte[hex.length() / 2];
    // Expects an even number of digits; an odd last digit is dropped.
    for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return out;
  }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    // Upper-case with two digits per byte, to match the tests' literals.
    for (byte b : bytes) out.append(String.format("%02X", b));
    return out.toString();
  }

  @Test
  public void play() throws Exception {
    start();
    // The default path is relative, so this must run from the module root.
    String file = System.getProperty("calls", "src/test/java/app/prirelin/link/HostExample.json");
    JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(file))));
    for (int i = 0; i < steps.length(); i++) {
      JSONObject step = steps.getJSONObject(i);
      if (step.has("call")) {
        PluginCall call = call(step.getString("call"), step.optString("options", "{}"));
        System.out.println(step.getString("call") + " -> " + (call.getErrorCode() == null ? call.getResult()
          : "rejected " + call.getErrorCode() + ": " + call.getErrorMessage()));
      } else if (step.has("tap")) {
        String message = step.optString("message", null);
        // A step without a message taps an empty tag.
        tap(step.getString("tap"), message == null ? null : android.util.Base64.decode(message, 0));
      } else if (step.has("remove")) {
        tag.remove();
        System.out.println("tag removed");
      } else if (step.has("reader")) {
        // Each reader step uses a new service and ends with a link-loss deactivation.
        HostApduService service = hceService("D2760000850101");
        JSONArray apdus = step.getJSONArray("reader");
        for (int j = 0; j < apdus.length(); j++) {
          byte[] answer = service.processCommandApdu(bytes(apdus.getString(j)), null);
          System.out.println("reader " + apdus.getString(j) + " -> " + hex(answer));
        }
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
      }
      // Events fired during the step are printed after its own output.
      for (String event : events) System.out.println("event " + event);
      events.clear();
    }
  }
}
