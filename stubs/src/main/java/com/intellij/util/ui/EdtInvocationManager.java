// Stand-in for the IDE host: runs code later on Swing's event thread.
package com.intellij.util.ui;

import javax.swing.SwingUtilities;

public class EdtInvocationManager {
  private static final EdtInvocationManager INSTANCE = new EdtInvocationManager();

  public static EdtInvocationManager getInstance() {
    return INSTANCE;
  }

  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }
}
