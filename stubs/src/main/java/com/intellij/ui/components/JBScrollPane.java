// Stand-in for the IDE host: the host's scroll pane.
package com.intellij.ui.components;

import javax.swing.JScrollPane;

public class JBScrollPane extends JScrollPane {
  public JBScrollPane(java.awt.Component view) {
    super(view);
  }
}
