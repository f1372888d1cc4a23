// Stand-in for Capacitor's bridge (not on Maven Central): the plugin's registration name.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
  String name();
}
