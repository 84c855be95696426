// Stand-in for the IDE host: a Swing popup menu.
package com.intellij.openapi.ui;

import javax.swing.JPopupMenu;

public class JBPopupMenu extends JPopupMenu {}
