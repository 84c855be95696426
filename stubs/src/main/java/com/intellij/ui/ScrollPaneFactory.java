// Stand-in for the IDE host: Swing scroll panes.
package com.intellij.ui;

import java.awt.Component;
import javax.swing.JScrollPane;

public final class ScrollPaneFactory {
  private ScrollPaneFactory() {}

  /**
   * These are plain Swing scroll panes, where the IntelliJ factory builds JBScrollPane ones.
   */
  public static JScrollPane createScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
    return new JScrollPane(view, vsbPolicy, hsbPolicy);
  }

  public static JScrollPane createScrollPane(Component view, boolean withoutBorder) {
    JScrollPane pane = new JScrollPane(view);
    if (withoutBorder) {
      pane.setBorder(IdeBorderFactory.createBorder(SideBorder.NONE));
    }
    return pane;
  }
}
