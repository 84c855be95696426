// Stand-in for the IDE host: line borders on the chosen sides.
package com.intellij.ui;

import javax.swing.border.Border;

public final class IdeBorderFactory {
  private IdeBorderFactory() {}

  public static Border createBorder(int borders) {
    return new SideBorder(JBColor.border(), borders);
  }
}
