// Stand-in for the IDE host: the host's list, showing a text while it is empty.
package com.intellij.ui.components;

import java.awt.Graphics;
import javax.swing.JList;
import javax.swing.ListModel;

public class JBList<E> extends JList<E> {
  private String emptyText = "";

  public JBList(ListModel<E> model) {
    super(model);
  }

  public void setEmptyText(String text) {
    emptyText = text;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (getModel().getSize() == 0) {
      g.drawString(emptyText, 4, g.getFontMetrics().getAscent() + 2);
    }
  }
}
