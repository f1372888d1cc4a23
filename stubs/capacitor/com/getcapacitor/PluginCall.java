// Stand-in for Capacitor's bridge (not on Maven Central): one call from the web app, with its
// options, and the result or rejection that the host reads back.
package com.getcapacitor;

public class PluginCall {

  private final JSObject data;
  private volatile JSObject result;
  private volatile String errorMessage;
  private volatile String errorCode;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String key) {
    return data.has(key) && !data.isNull(key) ? data.optString(key) : null;
  }

  public Boolean getBoolean(String key, Boolean defaultValue) {
    return data.has(key) ? Boolean.valueOf(data.optBoolean(key)) : defaultValue;
  }

  public Integer getInt(String key) {
    return getInt(key, null);
  }

  public Integer getInt(String key, Integer defaultValue) {
    return data.has(key) ? Integer.valueOf(data.optInt(key)) : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    this.result = result;
  }

  public void reject(String message, String code) {
    this.errorMessage = message;
    this.errorCode = code;
  }

  public JSObject getResult() {
    return result;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getErrorCode() {
    return errorCode;
  }
}
