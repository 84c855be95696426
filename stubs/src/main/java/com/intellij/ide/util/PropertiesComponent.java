// Stand-in for the IDE host: the application's key-value store, kept in memory.
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertiesComponent {
  private final Map<String, String> values = new ConcurrentHashMap<>();

  public static PropertiesComponent getInstance() {
    return ApplicationManager.getApplication().getService(PropertiesComponent.class);
  }

  public boolean isValueSet(String name) {
    return values.containsKey(name);
  }

  public String getValue(String name) {
    return values.get(name);
  }

  public void setValue(String name, String value) {
    // A null value throws NullPointerException here; IntelliJ unsets the key.
    values.put(name, value);
  }
}
