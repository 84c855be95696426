// Stand-in for the IDE host: a table column: its name, the value it shows of a row item, how it sorts, sizes and renders.
package com.intellij.util.ui;

import java.util.Comparator;
import javax.swing.table.TableCellRenderer;

public abstract class ColumnInfo<Item, Aspect> {
  private final String name;

  public ColumnInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public abstract Aspect valueOf(Item item);

  public Comparator<Item> getComparator() {
    return null;
  }

  /** Text whose width the column prefers, or null. */
  public String getPreferredStringValue() {
    return null;
  }

  /** Text whose width is the column's widest, or null. */
  public String getMaxStringValue() {
    return null;
  }

  /** The renderer of the item's cell, or null for the table's default one. */
  public TableCellRenderer getRenderer(Item item) {
    return null;
  }
}
