// Stand-in for the IDE host: a list model over a list of items.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractListModel;

public class CollectionListModel<T> extends AbstractListModel<T> {
  private final List<T> items = new ArrayList<>();

  @Override
  public int getSize() {
    return items.size();
  }

  @Override
  public T getElementAt(int index) {
    return items.get(index);
  }
}
