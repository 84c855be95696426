// Stand-in for the IDE host: a list model over a list of items; subclasses hold the items.
package com.intellij.ui;

import javax.swing.AbstractListModel;

public abstract class CollectionListModel<T> extends AbstractListModel<T> {}
