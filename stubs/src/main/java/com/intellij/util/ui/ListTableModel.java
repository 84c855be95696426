// Stand-in for the IDE host: a table model of a list of items, one column per ColumnInfo.
package com.intellij.util.ui;

import java.util.ArrayList;
import java.util.List;
import javax.swing.table.AbstractTableModel;

/**
 * Rows are list items read through ColumnInfo columns; unlike the IDE class, cells stay uneditable
 * and every column class is Object.
 */
public class ListTableModel<T> extends AbstractTableModel {
  private ColumnInfo[] columnInfos = new ColumnInfo[0];
  private List<T> items = new ArrayList<>();
  private boolean sortable;

  public ColumnInfo[] getColumnInfos() {
    return columnInfos;
  }

  public void setColumnInfos(ColumnInfo[] columnInfos) {
    this.columnInfos = columnInfos;
    fireTableStructureChanged();
  }

  public List<T> getItems() {
    return items;
  }

  public void setItems(List<T> items) {
    this.items = new ArrayList<>(items);
    fireTableDataChanged();
  }

  public T getItem(int row) {
    return items.get(row);
  }

  public boolean isSortable() {
    return sortable;
  }

  public void setSortable(boolean sortable) {
    this.sortable = sortable;
  }

  @Override
  public int getRowCount() {
    return items.size();
  }

  @Override
  public int getColumnCount() {
    return columnInfos.length;
  }

  @Override
  public String getColumnName(int column) {
    return columnInfos[column].getName();
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object getValueAt(int row, int column) {
    return columnInfos[column].valueOf(items.get(row));
  }
}
