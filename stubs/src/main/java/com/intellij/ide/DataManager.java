// Stand-in for the IDE host: keeps a component's data provider on the component.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataProvider;
import javax.swing.JComponent;

public final class DataManager {
  private static final String PROVIDER = "DataManager.dataProvider";

  private DataManager() {}

  public static void registerDataProvider(JComponent component, DataProvider provider) {
    component.putClientProperty(PROVIDER, provider);
  }
}
