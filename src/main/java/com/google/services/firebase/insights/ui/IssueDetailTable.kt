/*
 * Wraps a TableView in a panel, with the header on top and the table body below. It keeps each row
 * as tall as its tallest rendered cell, and recalculates those heights when the model changes, the
 * table is resized, or a column width changes. A right-click popup with a single Copy item first
 * selects the cell under the popup. Copy then puts on the clipboard the text that fieldSelector
 * returns for the selected row object and column.
 */
package com.google.services.firebase.insights.ui

import com.android.tools.adtui.common.primaryContentBackground
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.ui.JBMenuItem
import com.intellij.openapi.ui.JBPopupMenu
import com.intellij.openapi.ui.UiUtils
import com.intellij.ui.PopupMenuListenerAdapter
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ListTableModel
import java.awt.BorderLayout
import java.awt.Point
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.event.ChangeEvent
import javax.swing.event.ListSelectionEvent
import javax.swing.event.PopupMenuEvent
import javax.swing.event.TableColumnModelEvent
import javax.swing.event.TableColumnModelListener

/**
 * A wrapper class around the [TableView] that is responsible for the dynamic row height calculation
 * as [TableView] doesn't support dynamic row height and the ability to copy a cell value through
 * the right-click context menu.
 *
 * @param model the model for the underlying table view
 * @param fieldSelector a function that returns further processed data to copy for the given column
 */
class IssueDetailTable<T>(
  val model: ListTableModel<T>,
  fieldSelector: (T, Int) -> String,
) : JPanel(BorderLayout()) {
  val table: TableView<T> = TableView(model)

  init {
    with(table) {
      setRowSelectionAllowed(true)
      // Cell selection plus single selection mode leaves exactly one row and column selected,
      // which is the pair the Copy action reads.
      setCellSelectionEnabled(true)
      selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
      isFocusable = true
      isFocusCycleRoot = true
      tableHeader.reorderingAllowed = false
      UiUtils.setEmptyState(table, "No data available.")
      setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN)
      setBackground(primaryContentBackground)
    }

    add(table.tableHeader, BorderLayout.NORTH)
    add(table, BorderLayout.CENTER)

    // Any change to the model's rows re-measures every row, because new or edited content can need
    // a different height.
    table.model.addTableModelListener { updateRowHeights(table) }

    // Updates row heights for table changes.
    table.addComponentListener(
      object : ComponentAdapter() {
        override fun componentResized(e: ComponentEvent) = updateRowHeights(table)
      }
    )
    table.columnModel.addColumnModelListener(
      object : TableColumnModelListener {
        override fun columnAdded(e: TableColumnModelEvent) {}

        override fun columnRemoved(e: TableColumnModelEvent) {}

        override fun columnMoved(e: TableColumnModelEvent) {}

        // A width change can change how a cell wraps, and so its preferred height. The other
        // column events are ignored.
        override fun columnMarginChanged(e: ChangeEvent) = updateRowHeights(table)

        override fun columnSelectionChanged(e: ListSelectionEvent) {}
      }
    )

    // Sets up copy.
    val popupMenu = JBPopupMenu()
    JBMenuItem("Copy").apply {
      addActionListener {
        // A column index of -1 means nothing is selected. A null selectedObject also aborts the
        // copy on the next line.
        if (table.selectedColumn < 0) return@addActionListener
        val text = fieldSelector(table.selectedObject ?: return@addActionListener, table.selectedColumn)
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
      }
    }.also { popupMenu.add(it) }

    with(popupMenu) {
      addPopupMenuListener(object : PopupMenuListenerAdapter() {
        override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {
          // Deferred on the event thread so the selection is applied after the popup's own
          // visibility handling. The popup's origin is mapped into table coordinates to find the
          // cell under it.
          invokeLater {
            val point = SwingUtilities.convertPoint(popupMenu, Point(0, 0), table)
            val row = table.rowAtPoint(point)
            val col = table.columnAtPoint(point)
            // rowAtPoint and columnAtPoint return -1 when the point lies outside every row or
            // column, so the existing selection is kept on that axis.
            if (row > -1) table.setRowSelectionInterval(row, row)
            if (col > -1) table.setColumnSelectionInterval(col, col)
          }
        }
      })
    }
    table.componentPopupMenu = popupMenu

    isOpaque = false
  }

  /**
   * For each row, renders every cell and keeps the largest preferred height; for example, cells of
   * 16 and 48 pixels give a row height of 48. A row is only updated when that height differs from
   * the current one, so a resize caused by setRowHeight finds nothing to change on the next pass.
   * Zero is skipped because JTable rejects heights that are not positive.
   */
  private fun updateRowHeights(table: JTable) {
    // Queued so that measuring runs after the current event, such as a model update, has finished.
    invokeLater {
      for (row in 0 until table.rowCount) {
        var curMaxHeight = 0
        for (col in 0 until table.columnCount) {
          val preferredSize = table.prepareRenderer(table.getCellRenderer(row, col), row, col).preferredSize
          if (curMaxHeight < preferredSize.height) curMaxHeight = preferredSize.height
        }
        if (curMaxHeight != table.getRowHeight(row) && curMaxHeight != 0) table.setRowHeight(row, curMaxHeight)
      }
    }
  }
}
