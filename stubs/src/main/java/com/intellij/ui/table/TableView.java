// Stand-in for the IDE host: a JTable over a ListTableModel: column renderers, sizes and item sorting from its ColumnInfos, and an empty text.
package com.intellij.ui.table;

import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.StatusText;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Comparator;
import javax.swing.DefaultRowSorter;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableView<T> extends JTable {
  private static final int PADDING = 10;
  private final StatusText emptyText = new StatusText(this) {
    @Override
    protected boolean isStatusVisible() {
      return isEmpty();
    }
  };

  public TableView() {
    this(new ListTableModel<>());
  }

  public TableView(ListTableModel<T> model) {
    super(model);
    setFillsViewportHeight(true);
    if (model.isSortable()) {
      setRowSorter(new ItemSorter<>(model));
    }
    updateColumnSizes();
  }

  @SuppressWarnings("unchecked")
  public ListTableModel<T> getListTableModel() {
    return (ListTableModel<T>) getModel();
  }

  public T getSelectedObject() {
    int row = getSelectedRow();
    return row < 0 ? null : getListTableModel().getItem(convertRowIndexToModel(row));
  }

  public boolean isEmpty() {
    return getRowCount() == 0;
  }

  public StatusText getEmptyText() {
    return emptyText;
  }

  /** Cells are never expanded on hover here. */
  public void setExpandableItemsEnabled(boolean enabled) {}

  /** Sizes the columns to their ColumnInfos' preferred and widest texts. */
  public void updateColumnSizes() {
    if (getFont() == null) {
      return;
    }
    FontMetrics metrics = getFontMetrics(getFont());
    for (int i = 0; i < getColumnCount(); i++) {
      TableColumn column = getColumnModel().getColumn(i);
      ColumnInfo<?, ?> info = getListTableModel().getColumnInfos()[column.getModelIndex()];
      String preferred = info.getPreferredStringValue();
      String max = info.getMaxStringValue();
      if (preferred != null) {
        column.setPreferredWidth(Math.max(metrics.stringWidth(preferred), metrics.stringWidth(info.getName())) + PADDING);
      }
      if (max != null) {
        column.setMaxWidth(Math.max(metrics.stringWidth(max), metrics.stringWidth(info.getName())) + PADDING);
      }
    }
  }

  @Override
  public void tableChanged(TableModelEvent e) {
    super.tableChanged(e);
    updateColumnSizes();
  }

  @SuppressWarnings("unchecked")
  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    ColumnInfo<T, ?> info = getListTableModel().getColumnInfos()[convertColumnIndexToModel(column)];
    TableCellRenderer renderer = info.getRenderer(getListTableModel().getItem(convertRowIndexToModel(row)));
    return renderer != null ? renderer : super.getCellRenderer(row, column);
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    getEmptyText().paint(this, g);
  }

  /** Sorts the items by their column's comparator, else by the text of their value. */
  private static final class ItemSorter<T> extends DefaultRowSorter<ListTableModel<T>, Integer> {
    ItemSorter(ListTableModel<T> model) {
      setModelWrapper(new ModelWrapper<>() {
        @Override
        public ListTableModel<T> getModel() {
          return model;
        }

        @Override
        public int getColumnCount() {
          return model.getColumnCount();
        }

        @Override
        public int getRowCount() {
          return model.getRowCount();
        }

        @Override
        public Object getValueAt(int row, int column) {
          return model.getItem(row);
        }

        @Override
        public Integer getIdentifier(int row) {
          return row;
        }
      });
    }

    @SuppressWarnings("unchecked")
    @Override
    public Comparator<?> getComparator(int column) {
      ColumnInfo<T, ?> info = getModel().getColumnInfos()[column];
      Comparator<T> comparator = info.getComparator();
      // Here a column without its own comparator still sorts, by the text of its value; in the
      // host such a column is not sortable.
      return comparator != null ? comparator : Comparator.comparing((T item) -> String.valueOf(info.valueOf(item)));
    }
  }
}
