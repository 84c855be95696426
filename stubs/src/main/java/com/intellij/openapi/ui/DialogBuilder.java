// Stand-in for the IDE host: builds a DialogWrapper; it always offers OK and cancel.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import javax.swing.JComponent;

public class DialogBuilder {
  private final DialogWrapper dialog;
  private JComponent centerPanel;

  public DialogBuilder(Project project) {
    dialog = new DialogWrapper(project) {
      @Override
      protected JComponent createCenterPanel() {
        return centerPanel;
      }
    };
  }

  public void setTitle(String title) {
    dialog.setTitle(title);
  }

  public void setCenterPanel(JComponent panel) {
    centerPanel = panel;
  }

  /**
   * Empty; IntelliJ shows only the added buttons, here OK and cancel always apply.
   */
  public void removeAllActions() {}

  public void addOkAction() {}

  public void addCancelAction() {}

  public int show() {
    dialog.init();
    dialog.show();
    return dialog.getExitCode();
  }
}
