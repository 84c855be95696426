// Stand-in for the IDE host: client property keys read by the host's renderers.
package com.intellij.ui.render;

public final class RenderingUtil {
  public static final String PAINT_HOVERED_BACKGROUND = "PAINT_HOVERED_BACKGROUND";

  private RenderingUtil() {}
}
