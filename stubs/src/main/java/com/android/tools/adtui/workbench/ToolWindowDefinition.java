// Stand-in for the IDE host: what a tool window shows (title, icon, place) and the factory of its content.
package com.android.tools.adtui.workbench;

import com.intellij.openapi.Disposable;
import java.util.function.Function;
import javax.swing.Icon;
import javax.swing.JComponent;

public record ToolWindowDefinition<T>(String title, Icon icon, String name, Side side, Split split, AutoHide autoHide,
    int initialMinimumWidth, int buttonSize, int features, Function<Disposable, JComponent> factory) {
  public static final int DEFAULT_SIDE_WIDTH = 225;
  public static final int DEFAULT_BUTTON_SIZE = 20;
}
