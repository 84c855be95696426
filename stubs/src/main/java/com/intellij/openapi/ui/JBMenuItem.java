// Stand-in for the IDE host: a Swing menu item.
package com.intellij.openapi.ui;

import javax.swing.JMenuItem;

public class JBMenuItem extends JMenuItem {
  public JBMenuItem(String text) {
    super(text);
  }
}
