// Stand-in for the IDE host: a one-pixel line on the sides set in a mask.
package com.intellij.ui;

import java.awt.Color;
import javax.swing.border.MatteBorder;

public class SideBorder extends MatteBorder {
  public static final int NONE = 0, LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8;

  public SideBorder(Color color, int borders) {
    super(line(borders, TOP), line(borders, LEFT), line(borders, BOTTOM), line(borders, RIGHT), color);
  }

  private static int line(int borders, int side) {
    return (borders & side) != 0 ? 1 : 0;
  }
}
