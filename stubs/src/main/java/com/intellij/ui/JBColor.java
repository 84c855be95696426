// Stand-in for the IDE host: the theme's colors (one light theme).
package com.intellij.ui;

import java.awt.Color;

public final class JBColor {
  private JBColor() {}

  public static Color border() {
    return Color.LIGHT_GRAY;
  }
}
