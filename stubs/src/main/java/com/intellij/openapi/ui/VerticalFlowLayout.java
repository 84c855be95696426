// Stand-in for the IDE host: lays the visible components out top to bottom.
package com.intellij.openapi.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout implements LayoutManager {
  private final int hGap;
  private final int vGap;
  private final boolean fillHorizontally;

  public VerticalFlowLayout(int hGap, int vGap) {
    this(0, hGap, vGap, true, false);
  }

  /**
   * The alignment and fillVertically are ignored: components always stack from the top at
   * preferred height, where IntelliJ honors both.
   */
  public VerticalFlowLayout(int alignment, int hGap, int vGap, boolean fillHorizontally, boolean fillVertically) {
    this.hGap = hGap;
    this.vGap = vGap;
    this.fillHorizontally = fillHorizontally;
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {}

  @Override
  public void removeLayoutComponent(Component comp) {}

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    Insets in = parent.getInsets();
    int width = 0;
    int height = vGap;
    for (Component c : parent.getComponents()) {
      if (c.isVisible()) {
        width = Math.max(width, c.getPreferredSize().width);
        height += c.getPreferredSize().height + vGap;
      }
    }
    return new Dimension(width + 2 * hGap + in.left + in.right, height + in.top + in.bottom);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  @Override
  public void layoutContainer(Container parent) {
    Insets in = parent.getInsets();
    int width = parent.getWidth() - in.left - in.right - 2 * hGap;
    int y = in.top + vGap;
    for (Component c : parent.getComponents()) {
      if (c.isVisible()) {
        Dimension size = c.getPreferredSize();
        c.setBounds(in.left + hGap, y, fillHorizontally ? width : Math.min(size.width, width), size.height);
        y += size.height + vGap;
      }
    }
  }
}
