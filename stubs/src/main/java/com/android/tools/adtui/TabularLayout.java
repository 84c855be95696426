// Stand-in for the IDE host: a grid layout sized by specs like "Fit,*": "Fit" takes the content's size, "*" an equal share of the rest.
package com.android.tools.adtui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class TabularLayout implements LayoutManager2 {
  private final String[] columns;
  private final String[] rows;
  private final Map<Component, Constraint> constraints = new HashMap<>();

  public TabularLayout(String columnSizes, String rowSizes) {
    columns = columnSizes.trim().split("\\s*,\\s*");
    rows = rowSizes.trim().split("\\s*,\\s*");
  }

  public static final class Constraint {
    private final int row;
    private final int col;

    public Constraint(int row, int col) {
      this.row = row;
      this.col = col;
    }
  }

  @Override
  public void addLayoutComponent(Component comp, Object constraint) {
    constraints.put(comp, (Constraint) constraint);
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {}

  @Override
  public void removeLayoutComponent(Component comp) {
    constraints.remove(comp);
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    return size(parent, -1);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return size(parent, 0);
  }

  @Override
  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  @Override
  public float getLayoutAlignmentX(Container target) {
    return 0.5f;
  }

  @Override
  public float getLayoutAlignmentY(Container target) {
    return 0.5f;
  }

  @Override
  public void invalidateLayout(Container target) {}

  @Override
  public void layoutContainer(Container parent) {
    Insets in = parent.getInsets();
    int[] widths = sizes(parent, true, parent.getWidth() - in.left - in.right);
    int[] heights = sizes(parent, false, parent.getHeight() - in.top - in.bottom);
    for (Component c : parent.getComponents()) {
      Constraint k = constraints.get(c);
      if (k != null) {
        c.setBounds(in.left + offset(widths, k.col), in.top + offset(heights, k.row), widths[k.col], heights[k.row]);
      }
    }
  }

  private Dimension size(Container parent, int available) {
    Insets in = parent.getInsets();
    return new Dimension(offset(sizes(parent, true, available), columns.length) + in.left + in.right,
        offset(sizes(parent, false, available), rows.length) + in.top + in.bottom);
  }

  /** The cell sizes along one axis; with no space given (-1), shares take their content's size. */
  private int[] sizes(Container parent, boolean horizontal, int available) {
    String[] specs = horizontal ? columns : rows;
    int[] sizes = new int[specs.length];
    for (Component c : parent.getComponents()) {
      Constraint k = constraints.get(c);
      if (k != null && c.isVisible()) {
        Dimension d = c.getPreferredSize();
        int i = horizontal ? k.col : k.row;
        sizes[i] = Math.max(sizes[i], horizontal ? d.width : d.height);
      }
    }
    int shares = 0;
    int used = 0;
    for (int i = 0; i < specs.length; i++) {
      // Only a spec of exactly "*" takes a share of the space here; any other spec, such as
      // "100px", is sized by its content in this stub, whereas the library's TabularLayout gives a
      // pixel spec that fixed size.
      if (specs[i].equals("*")) {
        shares++;
      } else {
        used += sizes[i];
      }
    }
    for (int i = 0; i < specs.length && available >= 0; i++) {
      if (specs[i].equals("*")) {
        sizes[i] = Math.max(0, (available - used) / shares);
      }
    }
    return sizes;
  }

  private static int offset(int[] sizes, int index) {
    int sum = 0;
    for (int i = 0; i < index; i++) {
      sum += sizes[i];
    }
    return sum;
  }
}
