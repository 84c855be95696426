// Stand-in for the IDE host: scaled empty borders.
package com.intellij.util.ui;

import com.intellij.ui.scale.JBUIScale;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public final class JBUI {
  private JBUI() {}

  public static final class Borders {
    private Borders() {}

    public static Border empty(int top, int left, int bottom, int right) {
      // This stub returns a plain EmptyBorder fixed at creation, where the host's border rescales
      // when the UI scale changes.
      return new EmptyBorder(JBUIScale.scale(top), JBUIScale.scale(left), JBUIScale.scale(bottom), JBUIScale.scale(right));
    }

    public static Border empty(int topAndBottom, int leftAndRight) {
      return empty(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
    }

    public static Border emptyLeft(int left) {
      return empty(0, left, 0, 0);
    }
  }
}
