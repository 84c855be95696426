// Stand-in for the IDE host: sets the text a table shows while it has no rows.
package com.intellij.openapi.ui;

import com.intellij.ui.table.TableView;

public final class UiUtils {
  private UiUtils() {}

  public static void setEmptyState(TableView<?> table, String text) {
    table.getEmptyText().setText(text);
  }
}
