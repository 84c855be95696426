// Stand-in for the IDE host: user-scale sizes; Java 2D already scales for the screen, the user scale is 1.
package com.intellij.ui.scale;

public final class JBUIScale {
  private JBUIScale() {}

  public static int scale(int size) {
    return size;
  }
}
