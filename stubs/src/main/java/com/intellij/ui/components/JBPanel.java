// Stand-in for the IDE host: the host's panel.
package com.intellij.ui.components;

import javax.swing.JPanel;

public class JBPanel extends JPanel {
  public JBPanel() {
    super();
  }
}
