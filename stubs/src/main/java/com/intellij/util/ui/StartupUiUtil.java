// Stand-in for the IDE host: the look and feel's label font.
package com.intellij.util.ui;

import java.awt.Font;
import javax.swing.UIManager;

public final class StartupUiUtil {
  private StartupUiUtil() {}

  public static Font getLabelFont() {
    return UIManager.getFont("Label.font");
  }
}
