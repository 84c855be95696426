// Stand-in for the IDE host: the host's combo box.
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
  public ComboBox(E[] items) {
    super(items);
  }
}
