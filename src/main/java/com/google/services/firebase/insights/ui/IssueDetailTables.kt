/*
 * Builds two sortable detail tables: one for Log entries (time, title and parameters) and one for
 * CustomKey key/value pairs. Each puts a ListTableModel inside an IssueDetailTable. The copy
 * selector for each table returns the displayed text for a given column index. A shared formatter
 * turns log event times into local 12-hour clock strings.
 */
package com.google.services.firebase.insights.ui

import com.android.tools.idea.insights.CustomKey
import com.android.tools.idea.insights.Log
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import java.awt.Component
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer
import org.jetbrains.annotations.VisibleForTesting

fun createLogsTable(): IssueDetailTable<Log> {
  val model = ListTableModel<Log>()
  model.columnInfos =
    arrayOf(
      object : ColumnInfo<Log, String>("Time") {
        override fun valueOf(item: Log) = formatter.format(item.eventTime)

        // Sorts on the raw eventTime rather than the text. As strings, "01:00:00:000 PM" would
        // sort before "11:00:00:000 AM" even though it is later.
        override fun getComparator(): Comparator<Log> = Comparator { o1, o2 -> o1.eventTime.compareTo(o2.eventTime) }

        // The all-nines sample sets the column width for the widest formatted time.
        override fun getPreferredStringValue(): String = "99:99:99:999 AM"

        override fun getMaxStringValue(): String = preferredStringValue

        override fun getRenderer(item: Log): DefaultTableCellRenderer = DefaultTableCellRenderer()
      },
      object : ColumnInfo<Log, String>("Log") {
        override fun valueOf(item: Log) = item.title

        // The column is sized to the longest title currently in the model. It is null when the
        // model is empty.
        override fun getPreferredStringValue(): String? = model.items.maxByOrNull { it.title.length }?.title

        override fun getMaxStringValue(): String? = preferredStringValue

        override fun getRenderer(item: Log): DefaultTableCellRenderer = DefaultTableCellRenderer()
      },
      object : ColumnInfo<Log, Log>("Parameters") {
        override fun valueOf(item: Log) = item

        override fun getRenderer(item: Log): DefaultTableCellRenderer =
          object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
              table: JTable,
              value: Any,
              isSelected: Boolean,
              hasFocus: Boolean,
              row: Int,
              column: Int,
            ): Component {
              // Shows the parameter map as comma-separated "key: value" pairs; for example, {a=1,
              // b=2} becomes "a: 1, b: 2".
              return super.getTableCellRendererComponent(
                table,
                (value as Log).params.entries.joinToString { "${it.key}: ${it.value}" },
                isSelected,
                hasFocus,
                row,
                column,
              )
            }
          }
      },
    )
  model.isSortable = true

  // The column numbers follow the order of the columnInfos array. The view index equals the model
  // index because IssueDetailTable disables header reordering. Column 2 repeats the renderer's
  // join, so the copied text matches what is shown.
  return IssueDetailTable(model) { item, column ->
    when (column) {
      0 -> formatter.format(item.eventTime)
      1 -> item.title
      2 -> item.params.entries.joinToString { "${it.key}: ${it.value}" }
      else -> ""
    }
  }
}

fun createCustomKeysTable(): IssueDetailTable<CustomKey> {
  val model = ListTableModel<CustomKey>()
  model.columnInfos =
    arrayOf(
      object : ColumnInfo<CustomKey, String>("Key") {
        override fun valueOf(item: CustomKey) = item.key

        // Sized to the longest key present, or null when there are no items.
        override fun getPreferredStringValue(): String? = model.items.maxByOrNull { it.key.length }?.key

        override fun getMaxStringValue(): String? = preferredStringValue

        override fun getRenderer(item: CustomKey): DefaultTableCellRenderer = DefaultTableCellRenderer()
      },
      object : ColumnInfo<CustomKey, String>("Value") {
        override fun valueOf(item: CustomKey) = item.value

        override fun getRenderer(item: CustomKey): DefaultTableCellRenderer = DefaultTableCellRenderer()
      },
    )
  model.isSortable = true

  // Index 0 is the Key column and 1 is the Value column, in array order. Any other index copies an
  // empty string.
  return IssueDetailTable(model) { customKey, column ->
    when (column) {
      0 -> customKey.key
      1 -> customKey.value
      else -> ""
    }
  }
}

/**
 * "hh" gives a 12-hour clock, "SSS" gives milliseconds and "a" gives the AM/PM marker. The system
 * default zone shows times in the user's local time.
 */
@VisibleForTesting
val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("hh:mm:ss:SSS a").withZone(ZoneId.systemDefault())
